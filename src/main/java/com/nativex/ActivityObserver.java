/*
 * Starts a NativeX monetization session for the current Unity activity on resume, using the app id
 * string resource, and releases the manager on destroy.
 */
package com.nativex;

import android.content.Context;

import com.nativex.monetization.MonetizationManager;
import com.unity3d.player.UnityPlayer;

public class ActivityObserver {

    public static void onResume() {

        Context context = UnityPlayer.currentActivity;
        MonetizationManager.createSession(context, context.getString(R.string.nativex_app_id), null);
    }

    public static void onDestroy() {

        MonetizationManager.release();
    }

}

package com.nativex;

import android.content.Context;

import com.nativex.monetization.MonetizationManager;
import com.unity3d.player.UnityPlayer;

public class ActivityObserver {

    /**
     * Opens a session on every resume; only onDestroy releases it.
     */
    public static void onResume() {

        Context mContext = UnityPlayer.currentActivity;
        MonetizationManager.createSession(mContext, mContext.getString(R.string.nativex_app_id), null);
    }

    public static void onDestroy() {

        MonetizationManager.release();
    }

}

/*
 * On create, connects to Tapjoy for the current Unity activity, using the app id and secret string
 * resources and a flag that sets skip_integrations to yes.
 */
package com.tapjoy;

import android.content.Context;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.util.Hashtable;

public class ActivityObserver {

    public static void onCreate(Bundle savedInstanceState) {
        Context context = UnityPlayer.currentActivity;

        final Hashtable<String, String> connectFlags = new Hashtable<String, String>();

        connectFlags.put("skip_integrations", "yes");

        TapjoyConnect.requestTapjoyConnect(
                context,
                context.getString(R.string.tapjoy_app_id),
                context.getString(R.string.tapjoy_secret),
                connectFlags);
    }
}

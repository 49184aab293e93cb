/*
 * Forwards activity lifecycle calls to Flurry analytics, using the current Unity activity as
 * context: onCreate turns on uncaught exception capture and sets the session continuation time
 * from resources, onStart opens a session with the app key from resources, and onStop ends it.
 */
package com.flurry;

import android.content.Context;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.unity3d.player.UnityPlayer;

public class ActivityObserver {

	public static void onCreate(Bundle savedInstanceState) {
		Context context = UnityPlayer.currentActivity;
		FlurryAgent.setCaptureUncaughtExceptions(true);
		FlurryAgent.setContinueSessionMillis(context.getResources().getInteger(R.integer.flurry_session_timeout_millis));
	}

	public static void onStart() {
		Context context = UnityPlayer.currentActivity;
		FlurryAgent.onStartSession(context, context.getString(R.string.flurry_app_key));
	}

	public static void onStop() {
		FlurryAgent.onEndSession(UnityPlayer.currentActivity);
	}
}

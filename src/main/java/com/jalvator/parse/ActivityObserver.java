/*
 * Static activity-lifecycle hooks: app opens are reported to ParseAnalytics on create and on new
 * intents, and start/stop toggle PushReceiver's foreground flag through PushManager so pushes are
 * not shown while the game is visible.
 */
package com.jalvator.parse;

import android.content.Intent;
import android.os.Bundle;

import com.parse.ParseAnalytics;
import com.unity3d.player.UnityPlayer;

public class ActivityObserver {

	public static void onCreate(Bundle savedInstanceState) {
		// Reads the intent from UnityPlayer.currentActivity rather than a parameter, so that
		// activity must already be set.
		ParseAnalytics.trackAppOpenedInBackground(UnityPlayer.currentActivity.getIntent());
	}
	
	public static void onStart() {
		PushManager.setForeground(true);
		// Clears this app's notifications whenever it becomes visible.
		PushManager.cancelAll();
	}
	
	public static void onNewIntent(Intent intent) {
		ParseAnalytics.trackAppOpenedInBackground(intent);
	}
	
	public static void onStop() {
		PushManager.setForeground(false);
	}

}

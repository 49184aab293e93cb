/*
 * Stores the referrer string delivered by the INSTALL_REFERRER broadcast and lets Unity read it
 * back later. onReceive saves it under a fixed key in a private SharedPreferences file.
 * getReferrer reads the same file and key through the Unity activity, and returns null until a
 * referrer has been saved.
 */
package com.jalvator.tools;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class InstallReferrerReceiver extends BroadcastReceiver {
	private final static String TAG = InstallReferrerReceiver.class.getSimpleName();

	private static final String SECTION = "mmp";
	private static final String REFERRER_KEY = "referrer";

	private static boolean logEnabled = false;

	private static Activity getContext() {
		Activity context = null;
		try {
			context = UnityPlayer.currentActivity;
		} catch (Error e) {
			e.printStackTrace();
		}
		return context;
	}

	public static void setLogEnabled(boolean isEnable) {
		logEnabled = isEnable;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		logDebug("onReceive: action = " + intent.getAction());
		if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
			String referrer = intent.getStringExtra("referrer");
			if (referrer != null) {
				logDebug("onReceive: referrer = " + referrer);
				// Uses the context passed to the receiver, so saving does not depend on the Unity
				// activity.
				SharedPreferences.Editor editor = context.getSharedPreferences(SECTION, Context.MODE_PRIVATE).edit();
				editor.putString(REFERRER_KEY, referrer);
				// commit writes synchronously, so the value is stored before onReceive returns.
				editor.commit();
			} else {
				logError("onReceive: referrer is not provided");
			}
		}
	}

	public static String getReferrer() {
		logDebug("getReferrer");
		String referrer = getContext().getSharedPreferences(SECTION, Context.MODE_PRIVATE).getString(REFERRER_KEY, null);
		logDebug("getReferrer: referrer = " + referrer);
		return referrer;
	}

	private static void logDebug(String msg) {
		if (logEnabled) {
			Log.d(TAG, msg);
		}
	}

	private static void logError(String msg) {
		// Logs regardless of logEnabled.
		Log.d(TAG, msg);
	}
}

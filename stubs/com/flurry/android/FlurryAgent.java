/*
 * Stand-in for the Flurry analytics SDK's FlurryAgent (the service is not rebuilt here): it keeps
 * the session settings and the session opened with its key until it is ended, and logs each call
 * under the tag "FlurryAgent"; nothing is sent anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {

	public static final String TAG = "FlurryAgent";

	public static boolean captureUncaughtExceptions;
	public static long continueSessionMillis;

	/** The key of the open session, or null when no session is open. */
	public static String sessionKey;
	public static Context sessionContext;

	public static void setCaptureUncaughtExceptions(boolean capture) {
		captureUncaughtExceptions = capture;
		Log.i(TAG, "setCaptureUncaughtExceptions(" + capture + ")");
	}

	public static void setContinueSessionMillis(long millis) {
		continueSessionMillis = millis;
		Log.i(TAG, "setContinueSessionMillis(" + millis + ")");
	}

	public static void onStartSession(Context context, String apiKey) {
		sessionContext = context;
		sessionKey = apiKey;
		Log.i(TAG, "onStartSession(" + context + ", " + apiKey + ")");
	}

	public static void onEndSession(Context context) {
		sessionContext = null;
		sessionKey = null;
		Log.i(TAG, "onEndSession(" + context + ")");
	}
}

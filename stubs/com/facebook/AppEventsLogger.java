/*
 * Stand-in for the Facebook SDK's app events logger (the service can't be had here): it logs at
 * INFO under the tag "AppEventsLogger" which context became active or inactive.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

	public static final String TAG = "AppEventsLogger";

	public static void activateApp(Context context) {
		Log.i(TAG, "activateApp(" + context + ")");
	}

	public static void deactivateApp(Context context) {
		Log.i(TAG, "deactivateApp(" + context + ")");
	}
}

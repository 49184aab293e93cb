/*
 * Stand-in for the Parse SDK's analytics (the Parse server can't be had here): it keeps every
 * intent that opened the app and logs each in one line under the tag "Parse". It sends nothing
 * anywhere.
 */
package com.parse;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ParseAnalytics {

	private static final List<Intent> openedIntents = new ArrayList<Intent>();

	public static void trackAppOpenedInBackground(Intent intent) {
		openedIntents.add(intent);
		Log.i(Parse.TAG, "trackAppOpenedInBackground(" + intent + ")");
	}
}

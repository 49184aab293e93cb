/*
 * Stand-in for the Parse SDK's entry point (the Parse push and analytics server can't be had
 * here): it keeps the application id, the client key and whether the local datastore is on, and
 * logs each call in one line under the tag "Parse". It sends nothing anywhere.
 */
package com.parse;

import android.content.Context;
import android.util.Log;

public class Parse {

	static final String TAG = "Parse";

	private static boolean localDatastoreEnabled;
	private static String applicationId;
	private static String clientKey;

	public static void enableLocalDatastore(Context context) {
		localDatastoreEnabled = true;
		Log.i(TAG, "enableLocalDatastore()");
	}

	public static void initialize(Context context, String applicationId, String clientKey) {
		Parse.applicationId = applicationId;
		Parse.clientKey = clientKey;
		Log.i(TAG, "initialize(" + Parse.applicationId + ", " + Parse.clientKey + ") localDatastore=" + localDatastoreEnabled);
	}
}

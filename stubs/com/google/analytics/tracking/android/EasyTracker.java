/*
 * Stand-in for Google Analytics' EasyTracker (the service is not rebuilt here): one tracker per
 * process that keeps which activity started and which stopped last, and logs each call under the
 * tag "EasyTracker"; nothing is sent anywhere.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {

	public static final String TAG = "EasyTracker";

	private static EasyTracker sInstance;

	public final Context context;
	public Activity startedActivity;
	public Activity stoppedActivity;

	private EasyTracker(Context context) {
		this.context = context;
	}

	public static EasyTracker getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EasyTracker(context.getApplicationContext());
		}
		return sInstance;
	}

	public void activityStart(Activity activity) {
		startedActivity = activity;
		Log.i(TAG, "activityStart(" + activity + ")");
	}

	public void activityStop(Activity activity) {
		stoppedActivity = activity;
		Log.i(TAG, "activityStop(" + activity + ")");
	}
}

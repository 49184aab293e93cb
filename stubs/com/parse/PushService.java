/*
 * Stand-in for the Parse SDK's push service (the Parse push server can't be had here): it keeps
 * the activity that a push opens (null unsubscribes) and logs it in one line under the tag
 * "Parse". It registers with no server.
 */
package com.parse;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class PushService {

	private static Class<? extends Activity> defaultPushCallback;

	public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
		defaultPushCallback = cls;
		Log.i(Parse.TAG, "setDefaultPushCallback(" + (defaultPushCallback == null ? null : defaultPushCallback.getName()) + ")");
	}
}

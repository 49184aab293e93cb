/*
 * Looks up string resources by name in the app's own package at runtime. getStringId resolves a
 * name to an id, giving 0 for a null or unknown name. getString formats the found resource with
 * arguments and returns null when it is absent. PushReceiver uses these for notification text and
 * PushManager uses them for alarm request codes.
 */
package com.jalvator.parse;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

public class ResourceUtil {

	private static final String TAG = ResourceUtil.class.getSimpleName();
	
	private static boolean logEnabled = false;


	public static void setLogEnabled(boolean isEnabled) {
		logEnabled = isEnabled;
	}
	
	private static Resources getResources(Context context) {
		return context.getResources();
	}
	
	public static String getString(Context context, String key, Object... formatArgs) {
	
		logDebug("getString: key = " + key);
		
		int resId = getStringId(context, key);
		// 0 is getIdentifier's not-found value, so it also covers a null key.
		if (resId != 0) {
			
			// Arguments fill the resource's format specifiers, e.g. "%1$s stars" with ["5"] gives
			// "5 stars".
			return getResources(context).getString(resId, formatArgs);
		}
		
		logWarning("Resourse " + key + " not found!");
		return null;
	}
	
	public static int getStringId(Context context, String key) {
		
		if (key == null) {
			
			logError("getStringId: key not specified");
			return 0;
		}

		logDebug("getStringId: key = " + key);

		Resources res = getResources(context);

		String packageName = context.getPackageName();

		// Type "string" restricts the lookup to the app's string resources.
		return res.getIdentifier(key, "string", packageName);
	}	
	
	private static void logError(String message) {
		Log.d(TAG, message);
	}	

	private static void logWarning(String message) {
		if (logEnabled) {
			Log.w(TAG, message);
		}
	}
	
	private static void logDebug(String message) {
		if (logEnabled) {
			Log.d(TAG, message);
		}
	}
}

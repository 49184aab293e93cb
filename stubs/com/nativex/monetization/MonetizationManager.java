/*
 * Stand-in for the NativeX monetization SDK's MonetizationManager (the ad service is not rebuilt
 * here): it keeps the session created with its app id until it is released, and logs each call
 * under the tag "MonetizationManager"; nothing is sent anywhere.
 */
package com.nativex.monetization;

import android.content.Context;
import android.util.Log;

public class MonetizationManager {

	public static final String TAG = "MonetizationManager";

	/** Type of the listener createSession takes; the game passes none. */
	public interface SessionListener {
	}

	/** The app id of the open session, or null when none is open. */
	public static String sessionAppId;
	public static Context sessionContext;
	public static SessionListener sessionListener;

	public static void createSession(Context context, String appId, SessionListener listener) {
		sessionContext = context;
		sessionAppId = appId;
		sessionListener = listener;
		Log.i(TAG, "createSession(" + context + ", " + appId + ", " + listener + ")");
	}

	public static void release() {
		sessionContext = null;
		sessionAppId = null;
		sessionListener = null;
		Log.i(TAG, "release()");
	}
}

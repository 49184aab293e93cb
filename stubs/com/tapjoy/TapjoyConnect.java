/*
 * Stand-in for the Tapjoy SDK's TapjoyConnect (the ad service is not rebuilt here): it keeps the
 * app id, secret and flags of the last connect request and logs it under the tag "TapjoyConnect";
 * nothing is sent anywhere.
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

public class TapjoyConnect {

	public static final String TAG = "TapjoyConnect";

	public static Context connectContext;
	public static String appId;
	public static String secretKey;
	public static Hashtable<String, String> connectFlags;

	public static void requestTapjoyConnect(Context context, String appID, String secret, Hashtable<String, String> flags) {
		connectContext = context;
		appId = appID;
		secretKey = secret;
		connectFlags = flags == null ? null : new Hashtable<String, String>(flags);
		Log.i(TAG, "requestTapjoyConnect(" + context + ", " + appID + ", " + secret + ", " + flags + ")");
	}
}

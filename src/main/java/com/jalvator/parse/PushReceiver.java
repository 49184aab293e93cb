/*
 * Broadcast receiver that turns a push payload into a status-bar notification. It acts only on
 * RECEIVER_ACTION intents, and only while pushes are enabled in PushManager's preferences and the
 * game is not in the foreground. The JSON comes from Parse's data extra or from the value extra
 * written by registerLocalPush. Its aps.alert.loc-key names a string resource, formatted with
 * optional loc-args, that becomes the text. A tap opens the store page when the key equals
 * push_update_tag and launches the app otherwise.
 */
package com.jalvator.parse;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
	
	/**
	 * Store page formats; %s is replaced by the package name.
	 */
	private static final String AMAZON_APP_URL = "http://www.amazon.com/gp/mas/dl/android?p=%s";
	private static final String GOOGLE_APP_URL = "market://details?id=%s";
	private static final String MANUF_AMAZON = "amazon";

	public static final String RECEIVER_ACTION = "com.jalvator.parse.intent.RECEIVE_MESSAGE";
	/**
	 * Extra that holds Parse's push JSON; it is checked before PUSH_VALUE.
	 */
	public static final String PUSH_PARSE_DATA = "com.parse.Data";
	public static final String PUSH_VALUE = "value";
	public static final String PUSH_APS = "aps";
	public static final String PUSH_ALERT = "alert";
	public static final String PUSH_LOC_KEY = "loc-key";
	public static final String PUSH_LOC_ARGS = "loc-args";
	
	private static final String TAG = PushReceiver.class.getSimpleName();
	
	private static boolean logEnabled = false;
	/**
	 * Static, so shared by all receiver instances in the process; it starts false in a new
	 * process, so pushes then show.
	 */
	private static boolean isForeground = false;

	
	public static void setLogEnabled(boolean value) {
		logEnabled = value;
	}

	static void setForeground(boolean value) {
		logDebug("setForeground: value = " + value);
		isForeground = value;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		logDebug("onReceive: intent = " + intent);
				
		// Intents with any other action are ignored.
		if (intent.getAction().equals(RECEIVER_ACTION)) {
			handleMessage(context, intent);
		}
	}

	private void handleMessage(Context context, Intent intent) {
		
		// Checks run in order: push setting, foreground flag, then payload; any failing step
		// returns without a notification.
		if (!PushManager.getState(context)) {
			
			logDebug("handleMessage: Skipping visibility push message, pushes is not allowed!");
			
			return;
		}
		
		if (isForeground) {
			
			logDebug("handleMessage: Skipping visibility push message, game is foreground!");
			
			return;
		}
		
		Bundle extras = intent.getExtras();
		
		if (extras == null) {
			logError("handleMessage: intent does not contains extras");
			return;
		}
		
		String pushData = extras.getString(PUSH_PARSE_DATA);
		if (pushData == null) {
			pushData = extras.getString(PUSH_VALUE);
		}
		logDebug("handleMessage: pushData = " + pushData);		
		
		if (pushData == null) {
			logError("handleMessage: json data not found in bundle");
			return;
		}
		
		String push_loc_key = null;
		Object [] push_loc_args = null;		
		
		try {
		
			JSONObject jo = new JSONObject(pushData);
			
			if (!jo.has(PUSH_APS)) {
				logError("handleMessage: aps key not found in this json: " + jo.toString());
				return;
			}
			jo = jo.getJSONObject(PUSH_APS);
			
			if (!jo.has(PUSH_ALERT)) {
				logError("handleMessage: alert key not found in this json: " + jo.toString());
				return;
			}
			jo = jo.getJSONObject(PUSH_ALERT);
			
			if (!jo.has(PUSH_LOC_KEY)) {
				logError("handleMessage: loc-key key not found in this json: " + jo.toString());
				return;
			}
			push_loc_key = jo.getString(PUSH_LOC_KEY);
			
			// loc-args is optional; each element is read with getString, e.g. [5,"x"] becomes
			// {"5","x"}.
			if (jo.has(PUSH_LOC_ARGS)) {
				JSONArray args = jo.getJSONArray(PUSH_LOC_ARGS);
				push_loc_args = new Object[args.length()];
				for (int n = 0; n < args.length(); n++) {
					push_loc_args[n] = args.getString(n);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		ApplicationInfo appInfo = context.getApplicationInfo();
		// tickerText is null when loc-key names no string resource, since ResourceUtil returns
		// null then.
		String tickerText = ResourceUtil.getString(context, push_loc_key, push_loc_args);
		Notification notification = new Notification(appInfo.icon, tickerText, System.currentTimeMillis());
		// Lights plus auto-cancel, so the notification disappears once tapped.
		notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_SOUND;
		// LED colour and on/off timings come from app resources.
		notification.ledARGB = context.getResources().getInteger(R.color.led_argb);
		notification.ledOnMS = context.getResources().getInteger(R.integer.led_on_ms);
		notification.ledOffMS = context.getResources().getInteger(R.integer.led_off_ms);

		// Vibration is added only when the VIBRATE permission is held; sound is always on.
		if (context.checkCallingOrSelfPermission(android.Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		
		String market_url_format;
		// Locale.ENGLISH keeps the lowercase conversion independent of the device locale, e.g. a
		// Turkish dotless i.
		if (Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains(MANUF_AMAZON)) {
			market_url_format = AMAZON_APP_URL;
		} else {
			market_url_format = GOOGLE_APP_URL; 
		}
				
		Intent notificationIntent;
		if (push_loc_key.equals(context.getResources().getString(R.string.push_update_tag))) {
			notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(market_url_format, context.getPackageName())));
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {			
			notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// REORDER_TO_FRONT brings an existing instance of the launcher activity forward
			// instead of stacking a new one.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}
		
		// Passes the original push extras on to the opened activity. FLAG_UPDATE_CURRENT puts this
		// push's extras into a pending intent that an earlier notification may still hold.
		notificationIntent.putExtras(extras); 

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// The notification title is the app label and its body is the formatted text.
		notification.setLatestEventInfo
		(context, context.getString(appInfo.labelRes), tickerText, contentIntent);

		// Id is the current millisecond count mod 10000, range 0 to 9999; e.g. ...1234567 gives
		// 4567, and two pushes with equal ids replace each other.
		int triggerId = (int)(System.currentTimeMillis() % 10000);

		NotificationManager notificationManager = 
				(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(triggerId, notification);		
	}
	
	private static void logError(String message) {
		// Logs at debug level regardless of logEnabled.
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

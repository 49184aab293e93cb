/*
 * Static push controls for the Unity activity. An on/off flag in private shared preferences is
 * what PushReceiver checks before showing anything. Subscribing points Parse's default push
 * callback at an activity class, the launcher activity by default. Local pushes are scheduled as
 * alarm broadcasts to PushReceiver whose JSON payload has the same aps/alert/loc-key shape as a
 * remote push. Most methods take their context from UnityPlayer.currentActivity, so they need that
 * activity to exist.
 */
package com.jalvator.parse;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.parse.PushService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushManager {

	private static final String PUSH_CONFIG = "push_config";
	private static final String PUSH_ENABLED = "enabled";

	private static final String TAG = PushManager.class.getSimpleName();
	private static boolean logEnabled = false;

	
	/**
	 * One switch sets logging for this class, PushReceiver and ResourceUtil together.
	 */
	public static void setLogEnabled(boolean value) {
		logEnabled = value;
		PushReceiver.setLogEnabled(logEnabled);
		ResourceUtil.setLogEnabled(logEnabled);
	}
	
	private static Activity getContext() {
		return UnityPlayer.currentActivity;
	}
	
	public static void setForeground(boolean value) {
		logDebug("setForeground: value = " + value);
		PushReceiver.setForeground(value);
	}	
	
	public static boolean getState(Context context) {
		// Defaults to false, so pushes stay hidden until setState(context, true) has been
		// committed.
		boolean value = context.getSharedPreferences(PUSH_CONFIG, Context.MODE_PRIVATE).getBoolean(PUSH_ENABLED, false);
		logDebug("getState: value = " + value);
		return value;
	}

	public static void setState(Context context, boolean value) {
		logDebug("setState: value = " + value);
		SharedPreferences.Editor ed = context.getSharedPreferences(PUSH_CONFIG, Context.MODE_PRIVATE).edit();
		ed.putBoolean(PUSH_ENABLED, value);
		// commit writes synchronously, so a PushReceiver reading the flag right afterwards sees
		// the new value.
		ed.commit();
	}	
	
	public static void subscribe() {
		
		logDebug("subscribe");

		// The launch intent's component is the launcher activity; the intent is null when the
		// package has no launcher activity.
		Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName());
		if (intent == null) {
			logError("subscribe: intent not found");
			return;
		}

		String className = intent.getComponent().getClassName();

		subscribe(className);
	}
		
	public static void subscribe(String fullyQualifiedClassName) {

		logDebug("subscribe: fullyQualifiedClassName = " + fullyQualifiedClassName);

		Class<? extends Activity> clazz;
		try {
			// The named class must be an Activity subclass; otherwise asSubclass throws
			// ClassCastException, which is not caught here.
			clazz = Class.forName(fullyQualifiedClassName).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return;
		}

		subscribe(clazz);
	}
	
	public static void subscribe(Class<? extends Activity> clazz) {
		
		logDebug("subscribe: clazz = " + clazz);
				
		// Parse opens this activity when a push notification is tapped.
		PushService.setDefaultPushCallback(getContext(), clazz);
	}
	
	public static void unsubscribe() {
		
		logDebug("unsubscribe");
		
		// Passing null removes the default callback activity.
		PushService.setDefaultPushCallback(getContext(), null);
	}
	
	/**
	 * locKey names a string resource, locArgs are optional format arguments, and time is a delay
	 * in seconds; zero or less cancels a pending push with the same key.
	 */
	public static void registerLocalPush(String locKey, ArrayList<String> locArgs, int time) {

		logDebug("registerLocalPush: locKey = " + locKey + ", locArgs = " + locArgs + ", time = " + time);
		
		Intent i = new Intent();
		i.setAction(PushReceiver.RECEIVER_ACTION);
		// The explicit component delivers the broadcast only to PushReceiver.
		i.setComponent(new ComponentName(getContext(), PushReceiver.class)); 
		
		JSONObject json = new JSONObject();
		try {			
			JSONObject jAps = new JSONObject();
			JSONObject jAlert = new JSONObject();
			
			jAlert.put(PushReceiver.PUSH_LOC_KEY, locKey);
			if (locArgs != null) {
				jAlert.put(PushReceiver.PUSH_LOC_ARGS, new JSONArray(locArgs));
			}
			jAps.put(PushReceiver.PUSH_ALERT, jAlert);
			json.put(PushReceiver.PUSH_APS, jAps);			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// E.g. locKey "push_daily" with args ["5"] gives
		// {"aps":{"alert":{"loc-key":"push_daily","loc-args":["5"]}}}; without args the loc-args
		// entry is omitted.
		i.putExtra(PushReceiver.PUSH_VALUE, json.toString());

		// The request code is locKey's string resource id, so scheduling the same key again
		// updates the pending intent and replaces its alarm; keys with no such resource all share
		// request code 0.
		PendingIntent pendingintent = 
				PendingIntent.getBroadcast(getContext(), ResourceUtil.getStringId(getContext(), locKey), 
						i, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmmanager = 
				(AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);

		// Converts seconds to milliseconds, e.g. 3600 becomes 3600000.
		long delay = time * 1000L;

		if (delay > 0) {

			logDebug("startDelayedPush: setup push at " + delay + " msec");

			// RTC_WAKEUP is a one-shot alarm at wall-clock time that wakes the device.
			alarmmanager.set(
					AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + delay, pendingintent);

		} else {

			logDebug("startDelayedPush: cancelling push message");

			// Cancels the alarm whose pending intent matches the same request code and intent.
			alarmmanager.cancel(pendingintent);
		}
	}		
	
	public static void cancelAll() {
		
		logDebug("cancelAll");
		
		NotificationManager notificationManager = (NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes every notification this app has posted, both Parse's and PushReceiver's.
		notificationManager.cancelAll();			
	}
	
	private static void logDebug(String message) {
		if (logEnabled) {
			Log.d(TAG, message);
		}
	}
	
	private static void logError(String message) {
		// Logs at debug level regardless of logEnabled.
		Log.d(TAG, message);
	}
}

/*
 * Reports this app's memory use as a JSON string such as {"used":51200,"free":812000,"unit":"KB"},
 * where used is the process's total PSS and free is the device's available memory. The package
 * name, activity manager and process id are cached in static fields on the first call and reused
 * on later calls. Returns null when the package name or activity manager cannot be obtained.
 */
package com.jalvator.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MemoryUseInfo {

	private static final String TAG = "MemoryUseInfo";
	private static ActivityManager activityManager = null;
	/**
	 * A single-element array so it can be passed straight to getProcessMemoryInfo; 0 means the
	 * process id has not been found yet.
	 */
	private static  int[] AppPIDs = {0};
	private static String packageName = null;
	private static Activity getContext() {
		Activity context = null;
		try {
			context = UnityPlayer.currentActivity;
		} catch (Error e) {
			e.printStackTrace();
		}

		return context;
	}

	public static String get() {
		String result = null;
		if( packageName == null ) {
			packageName = getContext().getPackageName();
		}
		if( activityManager == null ) {
			activityManager = (ActivityManager)getContext().getSystemService(Context.ACTIVITY_SERVICE);
		}

		if( packageName == null ) {
			Log.e(TAG, "packageName is null" );
		}
		else if( activityManager == null ) {
			Log.e(TAG, "activityManager is null" );
		}
		else {
			// Look up and cache this app's process id once
			if (AppPIDs[0] == 0) {
				List<ActivityManager.RunningAppProcessInfo> appsList = activityManager.getRunningAppProcesses();
				for (ActivityManager.RunningAppProcessInfo app : appsList) {
					if (app.processName.equalsIgnoreCase(packageName)) {
						AppPIDs[0] = app.pid;
						break;
					}

				}
			}

			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo( memoryInfo );
			Debug.MemoryInfo[] memoryInfos = activityManager.getProcessMemoryInfo(AppPIDs);
			// getTotalPss already reports kilobytes.
			int memUsed = memoryInfos[0].getTotalPss();
			// availMem is in bytes, so dividing by 1024 gives KB; for example, 2097152 bytes
			// becomes 2048.
			int memFree = (int)(memoryInfo.availMem / 1024);

			JSONObject json = new JSONObject();
			try {
				json.put("used", memUsed);
				json.put("free", memFree);
				json.put("unit", "KB");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			result = json.toString();
		}

		return result;
	}
	
}

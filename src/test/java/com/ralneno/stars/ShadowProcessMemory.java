/*
 * Stand-in for the device's answer to ActivityManager.getProcessMemoryInfo, which Robolectric (the
 * Android host here) leaves unanswered: each process's PSS is this JVM's used heap, in KB.
 */
package com.ralneno.stars;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(value = ActivityManager.class, isInAndroidSdk = false)
public class ShadowProcessMemory extends ShadowActivityManager {

	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
		Runtime runtime = Runtime.getRuntime();
		for (int i = 0; i < pids.length; i++) {
			infos[i] = new Debug.MemoryInfo();
			infos[i].dalvikPss = (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024);
		}
		return infos;
	}
}

/*
 * Stand-in for the device's memory figures, which Robolectric (the Android host here) leaves
 * unanswered or zero: each process's PSS is this JVM's used heap, in KB, and the device's memory is
 * the JVM's maximum heap, of which what is not used is available.
 */
package com.ralneno.stars;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(value = ActivityManager.class, isInAndroidSdk = false)
public class ShadowProcessMemory extends ShadowActivityManager {

	private static long usedHeap() {
		return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
	}

	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++) {
			infos[i] = new Debug.MemoryInfo();
			infos[i].dalvikPss = (int) (usedHeap() / 1024);
		}
		return infos;
	}

	@Implementation
	@Override
	protected void getMemoryInfo(ActivityManager.MemoryInfo outInfo) {
		outInfo.totalMem = Runtime.getRuntime().maxMemory();
		outInfo.availMem = outInfo.totalMem - usedHeap();
	}
}

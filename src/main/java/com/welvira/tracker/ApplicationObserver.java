/*
 * Hook for application creation; its body is empty and does nothing.
 */
package com.welvira.tracker;

import android.app.Application;

public class ApplicationObserver {
	public static void onCreate(Application application) {
	}
}

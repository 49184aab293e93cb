/*
 * Application subclass that creates an ApplicationEventsTransferer in onCreate and hands each
 * lifecycle callback to it after calling the superclass. If creating the transferer throws, the
 * field stays null and every later callback skips forwarding.
 */
package com.jalvator.main;

import android.app.Application;
import android.content.res.Configuration;
import android.util.Log;

public class UnityApplication extends Application {

	private static final String TAG = UnityApplication.class.getSimpleName();

	/**
	 * Null until onCreate constructs the transferer; the null checks below rely on this.
	 */
	private ApplicationEventsTransferer mEventsTransferer = null;

	@Override
	public void onCreate() {
		super.onCreate();

		try {

			mEventsTransferer = new ApplicationEventsTransferer(this);

			// Receivers' static onCreate runs here, after the base Application is set up, such as
			// ApplicationObserver.onCreate when it is listed in meta-data.
			mEventsTransferer.onCreate();

		} catch (Exception e) {

			Log.e(TAG, "Failed to create event transferer: " + e.getMessage());
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

		if (mEventsTransferer != null) {

			mEventsTransferer.onTerminate();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (mEventsTransferer != null) {

			mEventsTransferer.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		if (mEventsTransferer != null) {

			mEventsTransferer.onLowMemory();
		}
	}
}

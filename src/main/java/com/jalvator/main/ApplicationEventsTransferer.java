/*
 * Forwards Application lifecycle callbacks to receiver classes named in the app manifest's
 * meta-data. The first forwarded event runs checkInited, which reads the application's meta-data
 * bundle once. It loads each class whose entry value matches this class's simple name, ignoring
 * case. Each on* method then looks up a public method with the same name on every loaded class and
 * invokes it with a null target, passing the Application and, for configuration changes, the new
 * Configuration. A class without that method is skipped silently; other failures are printed and
 * the loop goes on to the next class.
 */
package com.jalvator.main;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ApplicationEventsTransferer {

	private static final String TAG = ApplicationEventsTransferer.class.getSimpleName();
	/**
	 * Only logDebug reads this flag; it starts false and this class never sets it, so debug
	 * messages stay silent while logError always logs.
	 */
	private static boolean mLogEnabled = false;

	/**
	 * Required value of a meta-data entry (compared ignoring case); e.g. key
	 * com.jalvator.parse.ApplicationObserver with this class's simple name as value makes that
	 * class a receiver.
	 */
	private static final String META_DATA_VALUE = ApplicationEventsTransferer.class.getSimpleName();

	/**
	 * Filled only by checkInited, in the bundle's key iteration order, which is also the order
	 * receivers are called.
	 */
	private List<Class<?>> mReceiverClasses = new ArrayList<Class<?>>();

	private boolean mInited = false;

	private Application mApplication;

	public ApplicationEventsTransferer(Application application) {
		this.mApplication = application;
	}

	// Receivers are meta-data entries whose key is a class name and whose value is this class's simple name.
	private void checkInited() {
		if (!mInited) {
			try {

				// Set before the lookup, so a failure (unknown package, missing meta-data) is
				// never retried and later events see an empty or partial list.
				mInited = true;

				PackageManager pm = mApplication.getPackageManager();
				ApplicationInfo ai = pm.getApplicationInfo(mApplication.getPackageName(), PackageManager.GET_META_DATA);

				// metaData is null when the manifest declares no meta-data; the loop below then
				// throws NullPointerException, caught at the end, leaving the list empty.
				Bundle metaData = ai.metaData;

				for (String key: metaData.keySet()) {
					try {

						Object val = metaData.get(key);

						// Non-string values such as integers or booleans are never treated as
						// receivers.
						if (val instanceof String) {

							String value = (String)val;

							if (value.equalsIgnoreCase(META_DATA_VALUE)) {

								try {

									Class<?> clazz = Class.forName(key);
									mReceiverClasses.add(clazz);

									logDebug("onCreate: found receiver class: " + clazz);

								} catch (ClassNotFoundException e) {

									logError("onCreate: no receiver class found for " + key);
								}
							}
						}

					} catch(Exception e) {
						// Caught per key so one bad entry does not stop the scan of the remaining
						// keys.
						e.printStackTrace();
					}
				}

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();

			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	public void onCreate() {

		// The first forwarded event, normally onCreate, triggers the one-time receiver discovery.
		checkInited(); 

		for (Class<?> clazz : mReceiverClasses) {

			try {

				// getMethod finds only public methods, inherited ones included; a class lacking
				// this exact signature lands in the silent NoSuchMethodException branch.
				Method mtd = clazz.getMethod("onCreate", Application.class);

				// A null target means the method must be static; an instance method makes invoke
				// throw NullPointerException, which is printed below.
				mtd.invoke(null, mApplication);

			} catch (NoSuchMethodException e) {

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {

		checkInited(); 

		for (Class<?> clazz : mReceiverClasses) {

			try {

				// The signature must be exactly (Application, Configuration); a receiver declaring
				// only (Application) is skipped for this event.
				Method mtd = clazz.getMethod("onConfigurationChanged", Application.class, Configuration.class);

				mtd.invoke(null, mApplication, newConfig);

			} catch (NoSuchMethodException e) {

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onLowMemory() {

		checkInited(); 

		for (Class<?> clazz : mReceiverClasses) {

			try {

				Method mtd = clazz.getMethod("onLowMemory", Application.class);

				mtd.invoke(null, mApplication);

			} catch (NoSuchMethodException e) {

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onTerminate() {

		checkInited(); 

		for (Class<?> clazz : mReceiverClasses) {

			try {

				Method mtd = clazz.getMethod("onTerminate", Application.class);

				mtd.invoke(null, mApplication);

			} catch (NoSuchMethodException e) {

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static void logDebug(String message) {
		if (mLogEnabled) {
			Log.d(TAG, message);
		}
	}

	/**
	 * Unlike logDebug, this logs regardless of mLogEnabled.
	 */
	private static void logError(String message) {
		Log.e(TAG, message);
	}
}

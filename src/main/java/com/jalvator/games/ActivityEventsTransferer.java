/*
 * Forwards an Android activity's lifecycle, window, menu, dialog and title callbacks to receiver
 * classes listed in the app manifest. Each forwarding method calls a public static method with the
 * same name and parameter types on every receiver. The first forwarded callback triggers a
 * one-time scan of the application meta-data, which fills mReceiverClasses. After that, each
 * forwarding method looks up its method by reflection on each class and invokes it with no target
 * object. A receiver that lacks a hook is skipped silently, and any other failure is printed so
 * the remaining receivers still run.
 */
package com.jalvator.games;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Each instance keeps its own receiver list and scans the manifest on its own; only the logging
 * flag is shared between instances.
 */
public class ActivityEventsTransferer {
	
	private static final String TAG = ActivityEventsTransferer.class.getSimpleName();
	
	/**
	 * The activity whose package name and package manager are used for the meta-data scan; nothing
	 * else reads it.
	 */
	private Activity mContext;
	
	/**
	 * Receiver classes, in the order the meta-data key set was iterated. checkInited fills this
	 * once and afterwards it is only read. One scan cannot add a class twice, because meta-data
	 * keys are distinct.
	 */
	private List<Class<?>> mReceiverClasses;
	
	private final static String META_DATA_VALUE = ActivityEventsTransferer.class.getSimpleName();
	
	/**
	 * False until the first forwarded callback runs checkInited.
	 */
	private boolean mInited;
	
	/**
	 * Static, so calling setLogEnabled on any instance switches debug output for every instance;
	 * logError ignores it.
	 */
	private static boolean mLogEnabled = false;
	
	/**
	 * Constructing does no package manager work; the scan waits for the first forwarded callback.
	 */
	public ActivityEventsTransferer(Activity context) {
		mReceiverClasses = new ArrayList<Class<?>>();
		mInited = false;
		mContext = context;
	}

	public void setLogEnabled(boolean enabled) {
		mLogEnabled = enabled;
	}
	
	// Collects receiver classes from manifest meta-data entries whose value is this class's simple name.
	private void checkInited() {
		if(!mInited) {
			try {
				// Marked before the scan, so an exception below still counts as initialised and
				// the scan is never retried. The list keeps whatever was collected up to that
				// point, and later calls return at once.
				mInited = true;
				PackageManager pm = mContext.getPackageManager();
				ApplicationInfo appInfo = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
				// metaData is null when the manifest declares no application meta-data. The keySet
				// call then throws a NullPointerException, caught below, and the list stays empty.
				Set<String> receiverClasses = appInfo.metaData.keySet();
				
				Iterator<String> iterator = receiverClasses.iterator();
				while(iterator.hasNext()) {
					// This try covers one entry at a time, so a bad entry does not stop the scan
					// of the rest.
					try {
						String key = iterator.next();
						Object bundleValue = appInfo.metaData.get(key);
						// Only string values qualify; an entry whose value is an integer or
						// boolean is ignored.
						if(bundleValue instanceof String) {
							String value = (String)bundleValue;
							// For example, an entry named a.b.Receiver with the value
							// ActivityEventsTransferer matches, and so would
							// activityeventstransferer, because case is ignored. The key
							// a.b.Receiver is then loaded as a class below.
							if(value.equalsIgnoreCase(META_DATA_VALUE)) {
								try {
									// The key must be a fully qualified class name that this
									// class's loader can reach. Loading it also runs the class's
									// static initialisers at this point. A name that loads nothing
									// is logged as an error and skipped.
									Class<?> clazz = Class.forName(key);
									mReceiverClasses.add(clazz);
									logDebug("onWindowAttributesChanged: found receiver class: " + clazz);
								} catch(ClassNotFoundException ex) {
									logError("onWindowAttributesChanged: no receiver class found for " + key);
								}
							}
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				// If the package lookup fails the list stays empty, so every forwarding method
				// becomes a no-op.
				e.printStackTrace();
			} catch(NullPointerException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Like every forwarding method below, this calls checkInited first, so whichever callback
	 * arrives first performs the scan.
	 */
	public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
		checkInited();
		Iterator<Class<?>> iterator = mReceiverClasses.iterator();
		while(iterator.hasNext()) {
			try {
				Class<?> clazz = iterator.next();
				// getMethod finds only public methods, inherited ones included, whose parameter
				// types match exactly. A receiver that declares the parameter as Object is not
				// found.
				Method method = clazz.getMethod("onWindowAttributesChanged", WindowManager.LayoutParams.class);
				// A null target suits only static methods; for an instance method invoke throws a
				// NullPointerException, which the generic catch prints. Exceptions thrown inside a
				// receiver arrive wrapped in InvocationTargetException and are printed the same
				// way.
				method.invoke(null, params);
			} catch (NoSuchMethodException e) {
			} catch(Exception e) {
				// Printing and continuing keeps one failing receiver from blocking the others. The
				// empty catch above lets receivers implement only the hooks they need.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Receivers get the same Bundle the activity got, which is null on a fresh start.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		checkInited();
		Iterator<Class<?>> iterator = mReceiverClasses.iterator();
		while(iterator.hasNext()) {
			try {
				Class<?> clazz = iterator.next();
				Method method = clazz.getMethod("onCreate", Bundle.class);
				method.invoke(null, savedInstanceState);
			} catch (NoSuchMethodException e) {
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	protected void onNewIntent(Intent intent) {
		checkInited();
		Iterator<Class<?>> iterator = mReceiverClasses.iterator();
		while(iterator.hasNext()) {
			try {
				Class<?> clazz = iterator.next();
				Method method = clazz.getMethod("onNewIntent", Intent.class);
				method.invoke(null, intent);
			} catch (NoSuchMethodException e) {
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		checkInited();
		Iterator<Class<?>> iterator = mReceiverClasses.iterator();
		while(iterator.hasNext()) {
			try {
				Class<?> clazz = iterator.next();
				// The lookup uses primitive int, so a receiver that declares Integer parameters is
				// not matched. For example, requestCode 7 is boxed to an Integer for invoke and
				// unboxed back to int 7 for the receiver.
				Method method = clazz.getMethod("onActivityResult", int.class, int.class, Intent.class);
				method.invoke(null, requestCode, resultCode, data);
			} catch (NoSuchMethodException e) {
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Zero-argument hooks such as this one match only receiver methods that take no parameters at
	 * all.
	 */
	protected void onStart() {
		checkInited();
		Iterator<Class<?>> iterator = mReceiverClasses.iterator();
		while(iterator.hasNext()) {
			try {
				Class<?> clazz = iterator.next();
				Method method = clazz.getMethod("onStart");
				method.invoke(null);
			} catch (NoSuchMethodException e) {
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	protected void onStop() {
		checkInited();
		Iterator<Class<?>> iterator = mReceiverClasses.iterator();
		while(iterator.hasNext()) {
			try {
				Class<?> clazz = iterator.next();
				Method method = clazz.getMethod("onStop");
				method.invoke(null);
			} catch (NoSuchMethodException e) {
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	protected void onDestroy() {
		checkInited();
		Iterator<Class<?>> iterator = mReceiverClasses.iterator();
		while(iterator.hasNext()) {
			try {
				Class<?> clazz = iterator.next();
				Method method = clazz.getMethod("onDestroy");
				method.invoke(null);
			} catch (NoSuchMethodException e) {
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	protected void onRestart() {
		checkInited();
		Iterator<Class<?>> iterator = mReceiverClasses.iterator();
		while(iterator.hasNext()) {
			try {
				Class<?> clazz = iterator.next();
				Method method = clazz.getMethod("onRestart");
				method.invoke(null);
			} catch (NoSuchMethodException e) {
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onPause() {
		checkInited();
		Iterator<Class<?>> iterator = mReceiverClasses.iterator();
		while(iterator.hasNext()) {
			try {
				Class<?> clazz = iterator.next();
				Method method = clazz.getMethod("onPause");
				method.invoke(null);
			} catch (NoSuchMethodException e) {
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onResume() {
		checkInited();
		Iterator<Class<?>> iterator = mReceiverClasses.iterator();
		while(iterator.hasNext()) {
			try {
				Class<?> clazz = iterator.next();
				Method method = clazz.getMethod("onResume");
				method.invoke(null);
			} catch (NoSuchMethodException e) {
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onBackPressed() {
		checkInited();
		Iterator<Class<?>> iterator = mReceiverClasses.iterator();
		while(iterator.hasNext()) {
			try {
				Class<?> clazz = iterator.next();
				Method method = clazz.getMethod("onBackPressed");
				method.invoke(null);
			} catch (NoSuchMethodException e) {
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Receivers may add entries to this Bundle; the activity calls this before its own super call.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		checkInited();
		Iterator<Class<?>> iterator = mReceiverClasses.iterator();
		while(iterator.hasNext()) {
			try {
				Class<?> clazz = iterator.next();
				Method method = clazz.getMethod("onSaveInstanceState", Bundle.class);
				method.invoke(null, savedInstanceState);
			} catch (NoSuchMethodException e) {
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		checkInited();
		Iterator<Class<?>> iterator = mReceiverClasses.iterator();
		while(iterator.hasNext()) {
			try {
				Class<?> clazz = iterator.next();
				Method method = clazz.getMethod("onRestoreInstanceState", Bundle.class);
				method.invoke(null, savedInstanceState);
			} catch (NoSuchMethodException e) {
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		checkInited();
		Iterator<Class<?>> iterator = mReceiverClasses.iterator();
		while(iterator.hasNext()) {
			try {
				Class<?> clazz = iterator.next();
				Method method = clazz.getMethod("onConfigurationChanged", Configuration.class);
				method.invoke(null, newConfig);
			} catch (NoSuchMethodException e) {
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onPostCreate(Bundle savedInstanceState) {
		checkInited();
		Iterator<Class<?>> iterator = mReceiverClasses.iterator();
		while(iterator.hasNext()) {
			try {
				Class<?> clazz = iterator.next();
				Method method = clazz.getMethod("onPostCreate", Bundle.class);
				method.invoke(null, savedInstanceState);
			} catch (NoSuchMethodException e) {
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onPostResume() {
		checkInited();
		Iterator<Class<?>> iterator = mReceiverClasses.iterator();
		while(iterator.hasNext()) {
			try {
				Class<?> clazz = iterator.next();
				Method method = clazz.getMethod("onPostResume");
				method.invoke(null);
			} catch (NoSuchMethodException e) {
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	protected void onUserLeaveHint() {
		checkInited();
		Iterator<Class<?>> iterator = mReceiverClasses.iterator();
		while(iterator.hasNext()) {
			try {
				Class<?> clazz = iterator.next();
				Method method = clazz.getMethod("onUserLeaveHint");
				method.invoke(null);
			} catch (NoSuchMethodException e) {
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onLowMemory() {
		checkInited();
		Iterator<Class<?>> iterator = mReceiverClasses.iterator();
		while(iterator.hasNext()) {
			try {
				Class<?> clazz = iterator.next();
				Method method = clazz.getMethod("onLowMemory");
				method.invoke(null);
			} catch (NoSuchMethodException e) {
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onUserInteraction() {
		checkInited();
		Iterator<Class<?>> iterator = mReceiverClasses.iterator();
		while(iterator.hasNext()) {
			try {
				Class<?> clazz = iterator.next();
				Method method = clazz.getMethod("onUserInteraction");
				method.invoke(null);
			} catch (NoSuchMethodException e) {
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onContentChanged() {
		checkInited();
		Iterator<Class<?>> iterator = mReceiverClasses.iterator();
		while(iterator.hasNext()) {
			try {
				Class<?> clazz = iterator.next();
				Method method = clazz.getMethod("onContentChanged");
				method.invoke(null);
			} catch (NoSuchMethodException e) {
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		checkInited();
		Iterator<Class<?>> iterator = mReceiverClasses.iterator();
		while(iterator.hasNext()) {
			try {
				Class<?> clazz = iterator.next();
				// boolean.class matches only a primitive boolean parameter; hasFocus is boxed to
				// Boolean for the call.
				Method method = clazz.getMethod("onWindowFocusChanged", boolean.class);
				method.invoke(null, hasFocus);
			} catch (NoSuchMethodException e) {
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onAttachedToWindow() {
		checkInited();
		Iterator<Class<?>> iterator = mReceiverClasses.iterator();
		while(iterator.hasNext()) {
			try {
				Class<?> clazz = iterator.next();
				Method method = clazz.getMethod("onAttachedToWindow");
				method.invoke(null);
			} catch (NoSuchMethodException e) {
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onDetachedFromWindow() {
		checkInited();
		Iterator<Class<?>> iterator = mReceiverClasses.iterator();
		while(iterator.hasNext()) {
			try {
				Class<?> clazz = iterator.next();
				Method method = clazz.getMethod("onDetachedFromWindow");
				method.invoke(null);
			} catch (NoSuchMethodException e) {
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onPanelClosed(int featureId, Menu menu) {
		checkInited();
		Iterator<Class<?>> iterator = mReceiverClasses.iterator();
		while(iterator.hasNext()) {
			try {
				Class<?> clazz = iterator.next();
				Method method = clazz.getMethod("onPanelClosed", int.class, Menu.class);
				method.invoke(null, featureId, menu);
			} catch (NoSuchMethodException e) {
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onOptionsMenuClosed(Menu menu) {
		checkInited();
		Iterator<Class<?>> iterator = mReceiverClasses.iterator();
		while(iterator.hasNext()) {
			try {
				Class<?> clazz = iterator.next();
				Method method = clazz.getMethod("onOptionsMenuClosed", Menu.class);
				method.invoke(null, menu);
			} catch (NoSuchMethodException e) {
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		checkInited();
		Iterator<Class<?>> iterator = mReceiverClasses.iterator();
		while(iterator.hasNext()) {
			try {
				Class<?> clazz = iterator.next();
				// The nested ContextMenuInfo type must match exactly, along with ContextMenu and
				// View, for the receiver method to be found.
				Method method = clazz.getMethod("onCreateContextMenu", ContextMenu.class, View.class, ContextMenu.ContextMenuInfo.class);
				method.invoke(null, menu, v, menuInfo);
			} catch (NoSuchMethodException e) {
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onContextMenuClosed(Menu menu) {
		checkInited();
		Iterator<Class<?>> iterator = mReceiverClasses.iterator();
		while(iterator.hasNext()) {
			try {
				Class<?> clazz = iterator.next();
				Method method = clazz.getMethod("onContextMenuClosed", Menu.class);
				method.invoke(null, menu);
			} catch (NoSuchMethodException e) {
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * This overload and the three-argument one below are looked up separately. A receiver
	 * declaring only one form receives only the calls made through that form.
	 */
	public void onPrepareDialog(int id, Dialog dialog) {
		checkInited();
		Iterator<Class<?>> iterator = mReceiverClasses.iterator();
		while(iterator.hasNext()) {
			try {
				Class<?> clazz = iterator.next();
				Method method = clazz.getMethod("onPrepareDialog", int.class, Dialog.class);
				method.invoke(null, id, dialog);
			} catch (NoSuchMethodException e) {
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Matches only receivers whose method takes the extra Bundle; args is passed on unchanged,
	 * even when null.
	 */
	public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		checkInited();
		Iterator<Class<?>> iterator = mReceiverClasses.iterator();
		while(iterator.hasNext()) {
			try {
				Class<?> clazz = iterator.next();
				Method method = clazz.getMethod("onPrepareDialog", int.class, Dialog.class, Bundle.class);
				method.invoke(null, id, dialog, args);
			} catch (NoSuchMethodException e) {
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		checkInited();
		Iterator<Class<?>> iterator = mReceiverClasses.iterator();
		while(iterator.hasNext()) {
			try {
				Class<?> clazz = iterator.next();
				Method method = clazz.getMethod("onApplyThemeResource", Resources.Theme.class, int.class, boolean.class);
				// resid and first are boxed for invoke, so receivers must declare them as
				// primitive int and boolean.
				method.invoke(null, theme, resid, first);
			} catch (NoSuchMethodException e) {
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onTitleChanged(CharSequence title, int color) {
		checkInited();
		Iterator<Class<?>> iterator = mReceiverClasses.iterator();
		while(iterator.hasNext()) {
			try {
				Class<?> clazz = iterator.next();
				Method method = clazz.getMethod("onTitleChanged", CharSequence.class, int.class);
				// The lookup uses CharSequence, so a receiver declaring String for the title is
				// not found.
				method.invoke(null, title, color);
			} catch (NoSuchMethodException e) {
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onChildTitleChanged(Activity childActivity, CharSequence title) {
		checkInited();
		Iterator<Class<?>> iterator = mReceiverClasses.iterator();
		while(iterator.hasNext()) {
			try {
				Class<?> clazz = iterator.next();
				// The child activity is passed through as is; receivers must declare the Activity
				// type, not a subclass, to be matched.
				Method method = clazz.getMethod("onChildTitleChanged", Activity.class, CharSequence.class);
				method.invoke(null, childActivity, title);
			} catch (NoSuchMethodException e) {
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Debug messages, such as each receiver class found during the scan, appear only when logging
	 * is enabled.
	 */
	private static void logDebug(String message) {
		if(mLogEnabled) {
			Log.d(TAG, message);
		}
	}
	
	/**
	 * Errors, such as a meta-data key that names no loadable class, are logged whatever the flag
	 * says.
	 */
	private static void logError(String message) {
		Log.e(TAG, message);
	}
}

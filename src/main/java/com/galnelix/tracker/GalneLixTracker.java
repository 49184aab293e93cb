/*
 * Sends a one-time install report over HTTPS for a campaign id. initialize stores the application
 * context and id, builds a URL from a persisted first-run timestamp and a phone or tablet label,
 * and hands it to an InstallTrackingTask. The task polls the URL on a Timer until an HTTP 200 sets
 * a sent flag in shared preferences. If there is no connection, or the server replies 408, polling
 * stops and a connectivity receiver is registered; when the network returns, the receiver
 * unregisters itself and starts a fresh task. All of this state lives on the singleton, so
 * initialize must run before any URL is built.
 */
package com.galnelix.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

public class GalneLixTracker {
	private static final String ANDROID_TABLET = "android tablet";
	private static final String ANDROID_PHONE = "android phone";
	/**
	 * Created on the first getInstance call and shared by every caller afterwards.
	 */
	private static GalneLixTracker instance;
	public static String VERSION = "1.0";
	/**
	 * Filled with the campaign id, the stored install time in milliseconds and a URL-encoded
	 * device label.
	 */
	private static final String SERVER_URL_INSTALL = 
			"https://rtb.installs.example/install/?cid=%s&timestamp=%d&device=%s";;

	public static GalneLixTracker getInstance() {
		if(instance == null){
			instance = new GalneLixTracker();
		}
		return instance;
	}

	private Context applicationContext;
	private InstallTrackingTask task;
	private boolean initialized;
	private String cid;
	
	/**
	 * The preferences file and its keys hold the sent flag and the first-seen timestamp, so both
	 * survive restarts.
	 */
	private final String PREFERENCES_NAME = "AdToAppSettings";
	private final String PREFERENCES_INSTALL_TRACKED_FIELD = "AdToAppIntallTrackedSettings";
	private final String PREFERENCES_INSTALL_DATE_FIELD = "AdToAppIntallDateSettings";

	private GalneLixTracker() {
	}

	/**
	 * Defaults to logging enabled with lowest level 6.
	 */
	public void initialize(Context context, String cid) {
		initialize(context, cid, true, 6);
	}

public void initialize(Context context, String cid, boolean loggingEnabled, int logLevel) {
		if (context == null) {
			throw new NullPointerException("Context cannot be null");
		}
		if (cid == null) {
			throw new NullPointerException("Cid cannot be null");
		}
		
		// Session tracking runs before the initialized check, so it happens on every initialize
		// call, repeated ones included.
		AIT ait = AIT.getInstance().initializeSessionsOnly(context);
		if(ait != null) {
			ait.trackSession();
		}

		// Later calls keep the first context and cid; any new cid passed here is ignored.
		if (initialized) {
			AdsLog.w("GalneLix tracker is already initialized");
			return;
		}
		initialized = true;

		// Stored for use by the task and the receiver after the caller returns.
		this.applicationContext = context.getApplicationContext();
		this.cid = cid;
		AdsLog.logEnabled = loggingEnabled;
		AdsLog.lowestLevel = logLevel;

		// Constructing the task is enough to start it, because its constructor either schedules
		// itself or registers the connectivity receiver.
		task = new InstallTrackingTask(getInstallTrackingUrl());	
		
		AdsLog.i("GalneLix tracker initialized");
	}

	private String getInstallTrackingUrl() {
		// Guards against building a URL before initialize has stored a cid.
		if (getInstance().cid == null) {
			throw new IllegalArgumentException(
					"Initialize GalneLix tracker with cid");
		}

		// Masking keeps only the size class, so large and xlarge screens count as tablets and
		// small and normal screens as phones.
		int screenSize = applicationContext.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		boolean isTablet = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		long installDate = getInstallDate();
		String url;
		
		try {
			// Example: cid "abc" and install time 1234567890123 give
			// ...cid=abc&timestamp=1234567890123&device=android+phone. URLEncoder turns the space
			// into "+".
			url = String.format(SERVER_URL_INSTALL, instance.cid, installDate, 
					URLEncoder.encode(isTablet ? ANDROID_TABLET : ANDROID_PHONE, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Fallback with a plain label; UTF-8 is a charset Java requires, so this branch is not
			// expected to run.
			url = String.format(SERVER_URL_INSTALL, instance.cid, installDate, 
					"android");
		}
		return url;
	}
	
	private long getInstallDate() {
	    // Mode 0 is the private mode.
	    SharedPreferences pref = applicationContext.getSharedPreferences(PREFERENCES_NAME, 0);
	    long installDate = pref.getLong(PREFERENCES_INSTALL_DATE_FIELD, 0);
	    // Zero means no value is stored yet. The first call saves the current time, so every later
	    // URL, retries included, carries that same first-run timestamp.
	    if(installDate == 0) {
	    	installDate = System.currentTimeMillis();
	    	SharedPreferences.Editor editor = pref.edit();
	    	editor.putLong(PREFERENCES_INSTALL_DATE_FIELD, installDate);
	    	// commit writes synchronously, so the timestamp is saved before the URL is used.
	    	editor.commit(); 
	    }

	    return installDate;
	}	

	/**
	 * One instance per attempt: a cancelled TimerTask cannot be scheduled again, so each reconnect
	 * builds a new task.
	 */
	private class InstallTrackingTask extends TimerTask {
		String url;
		Timer timer;
		
		InstallTrackingTask(String url) {
		    SharedPreferences pref = applicationContext.getSharedPreferences(PREFERENCES_NAME, 0);
		    Boolean installTracked = pref.getBoolean(PREFERENCES_INSTALL_TRACKED_FIELD, false);
		    // Already sent, so the task cancels itself without scheduling, and timer stays null.
		    if(installTracked) { 
		    	cancel();
		    	AdsLog.d("Install mark: send already"); 
		    	return; 
		    }
			this.url = url;
			timer = new Timer();
			// When offline, the task waits for the connectivity broadcast instead of polling and
			// cancels the Timer it just created.
			if(!isConnected()){
				applicationContext.registerReceiver(connectionReceiver,
		                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
				cancel();
				timer.cancel();				
				AdsLog.d("Install mark: connection receiver registered");				
				return;
			}
			
			// The first attempt runs after 10 s and then repeats every 30 s until cancelled.
			timer.schedule(this, 10 * 1000, 30 * 1000);
		}

		/**
		 * Called from run on the timer thread; cancelling the task and the timer stops further
		 * runs.
		 */
		public void onConnectionFailed() {
			applicationContext.registerReceiver(connectionReceiver,
	                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			AdsLog.d("Install mark: Lost connection, connection receiver registered");
			cancel();
			timer.cancel();
			return;			
		}
		
		boolean isConnected() {
	        ConnectivityManager cm = (ConnectivityManager) applicationContext
	            .getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo ni = cm.getActiveNetworkInfo();
	        if (ni == null) {
	            // There are no active networks.
	        	
	            return false;
	        } else {
	        	
	        	return ni.isConnected();
	        }
		}

		public void run() {
			HttpsURLConnection connection = null;
			try {
				connection = (HttpsURLConnection) new URL(
						url).openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);

				// getResponseCode() performs the request, within the connect and read timeouts.
				int responseCode = connection.getResponseCode();
				// 200 is the only reply that sets the sent flag; with it set, later constructors
				// return early.
				if (responseCode == HttpsURLConnection.HTTP_OK) {
					Context context = applicationContext;
				    SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, 0);
				    SharedPreferences.Editor editor = pref.edit();
				    editor.putBoolean(PREFERENCES_INSTALL_TRACKED_FIELD, true);
				    editor.commit(); 
					cancel();
					timer.cancel();					
			    	AdsLog.d("Install mark: send to " + url);
				} else if(responseCode == HttpsURLConnection.HTTP_CLIENT_TIMEOUT) {
			    	AdsLog.d(String.format("Install mark: connection timeout"));
			    	onConnectionFailed();
				}
				else {
			    	AdsLog.d("Install mark: response code: " + responseCode);
				}

			} catch (SocketTimeoutException e) {
				AdsLog.d("Install mark: sending exception timeout " + e.toString());
			} catch (IOException e) {
				AdsLog.d("Install mark: io exception " + e.toString());
			} catch (Exception e) {
				AdsLog.d("Install mark: sending exception " + e.toString());
			} finally {
				// The connection is disconnected on every path, failures included.
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
	}

    /**
     * Shared receiver registered by tasks that were offline or got a 408.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive( Context context, Intent intent ) {
        	boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            NetworkInfo currentNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if(currentNetworkInfo.isConnected()) {
            	// Both extras must report a connection before retrying; the receiver unregisters
            	// itself before it starts the new task.
            	if(!noConnectivity) {
            		applicationContext.unregisterReceiver(this);
            		new InstallTrackingTask(getInstallTrackingUrl());
            	}
            }
        }
    };	
}

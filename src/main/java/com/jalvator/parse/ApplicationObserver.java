/*
 * Sets up the Parse SDK at application start, enabling its local datastore before initializing
 * with ids from string resources.
 */
package com.jalvator.parse;

import android.app.Application;

import com.parse.Parse;

public class ApplicationObserver {

	public static void onCreate(Application application) {
		Parse.enableLocalDatastore(application);
		Parse.initialize(application, application.getString(R.string.parse_app_id), application.getString(R.string.parse_client_id)); 
	}
	
}

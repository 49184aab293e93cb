/*
 * Stand-in for Google Play services (sign-in and game servers are not rebuilt here): names a
 * connection error and shows it in a plain dialog.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static String getErrorString(int errorCode) {
		switch (errorCode) {
			case ConnectionResult.SUCCESS:
				return "SUCCESS";
			case ConnectionResult.SIGN_IN_REQUIRED:
				return "SIGN_IN_REQUIRED";
			case ConnectionResult.NETWORK_ERROR:
				return "NETWORK_ERROR";
			default:
				return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
		}
	}

	/** The dialog only tells the error; it starts no screen, so requestCode is never answered. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
			.setMessage(getErrorString(errorCode))
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}
}

/*
 * Stand-in for Google Play services (sign-in and game servers are not rebuilt here): the status of
 * a call; SUCCESS while the client is connected, SIGN_IN_REQUIRED otherwise.
 */
package com.google.android.gms.common.api;

import android.app.PendingIntent;

import com.google.android.gms.common.ConnectionResult;

public class Status implements Result {

	private final int mStatusCode;

	public Status(int statusCode) {
		mStatusCode = statusCode;
	}

	public boolean isSuccess() {
		return mStatusCode == ConnectionResult.SUCCESS;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	/** A failed call of the stand-in has nothing the user could do about it but sign in again. */
	public boolean hasResolution() {
		return false;
	}

	public PendingIntent getResolution() {
		return null;
	}

	@Override
	public Status getStatus() {
		return this;
	}

	@Override
	public String toString() {
		return "Status{statusCode=" + mStatusCode + "}";
	}
}

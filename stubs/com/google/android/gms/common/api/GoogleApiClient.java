/*
 * Stand-in for Google Play services (sign-in and game servers are not rebuilt here): a connection
 * to the services for the device's Google accounts (AccountManager, type "com.google"); the first
 * account is the signed-in player. connect() answers later on the main looper: NETWORK_ERROR, which
 * nothing resolves, when the device has no connected network; connected when the device has such an
 * account, else SIGN_IN_REQUIRED with the system's account chooser to resolve it.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

	public static final String ACCOUNT_TYPE = "com.google";

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	/**
	 * The stand-in serves every service on any client, so the APIs, options and scopes only name
	 * what the game asks for, and it shows no popups.
	 */
	public static class Builder {

		private final Context mContext;
		private final ConnectionCallbacks mCallbacks;
		private final OnConnectionFailedListener mFailedListener;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			mContext = context;
			mCallbacks = callbacks;
			mFailedListener = failedListener;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public Builder addApi(Api api, Api.ApiOptions options) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public Builder setViewForPopups(View view) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(mContext, mCallbacks, mFailedListener);
		}
	}

	private final Context mContext;
	private final ConnectionCallbacks mCallbacks;
	private final OnConnectionFailedListener mFailedListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mConnected = false;
	private boolean mConnecting = false;

	private GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		mContext = context;
		mCallbacks = callbacks;
		mFailedListener = failedListener;
	}

	public void connect() {
		if (mConnected || mConnecting) {
			return;
		}
		mConnecting = true;
		mHandler.post(() -> {
			// a disconnect() in the meantime drops the attempt
			if (!mConnecting) {
				return;
			}
			mConnecting = false;
			NetworkInfo network = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			if (network == null || !network.isConnected()) {
				mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR, null));
			} else if (getAccounts().length > 0) {
				mConnected = true;
				mCallbacks.onConnected(null);
			} else {
				Intent chooser = AccountManager.newChooseAccountIntent(null, null, new String[] {ACCOUNT_TYPE}, null, null, null, null);
				PendingIntent resolution = PendingIntent.getActivity(mContext, 0, chooser, PendingIntent.FLAG_IMMUTABLE);
				mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution));
			}
		});
	}

	public void disconnect() {
		mConnected = false;
		mConnecting = false;
	}

	public void reconnect() {
		disconnect();
		connect();
	}

	public boolean isConnected() {
		return mConnected;
	}

	public Context getContext() {
		return mContext;
	}

	/** The device's Google accounts; the first is the player. */
	public Account[] getAccounts() {
		return AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE);
	}

	/** The status of a call made now: calls are answered only while connected. */
	public Status getStatus() {
		return new Status(mConnected ? ConnectionResult.SUCCESS : ConnectionResult.SIGN_IN_REQUIRED);
	}
}

/*
 * Base class that sends messages from Java to Unity game objects through UnitySendMessage, with a
 * stored default object name and debug and warning logs gated by a flag.
 */
package com.jalvator.common;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class UnityCallback {
	protected String TAG = "UnityCallback";
	protected boolean mLogEnabled = false;
	private String mGameObjectName = null;

	public void setGameObjectName(String goName) {
		this.mGameObjectName = goName;
	}

	public void setLogEnabled(boolean enabled) {
		this.mLogEnabled = enabled;
	}

	private boolean isNullOrEmpty(String str) {
		if (str == null || str.length() == 0) {
			return true;
		}
		return false;
	}

	protected void invoke(String goName, String methodName, Object arg) {
		if (mLogEnabled) {
			// The log shows the stored name, which can differ from goName.
			logDebug(String.format("invoke: method \"%s\" for GameObject \"%s\" with arg \"%s\"", methodName, this.mGameObjectName, arg));
		}
		// A null or empty name aborts the call with an error log.
		if (isNullOrEmpty(goName)) {
			logError("GameObject name not specified");
			return;
		}
		if (isNullOrEmpty(methodName)) {
			logError("method name not specified");
			return;
		}
		// A null argument is sent as an empty string, and any other argument as its toString
		// value.
		if (arg == null) {
			arg = "";
		}
		try {
			if (mLogEnabled) {
				logDebug("invoking start");
			}
			UnityPlayer.UnitySendMessage(goName, methodName, arg.toString());
			if (mLogEnabled) {
				logDebug("invoking completed");
			}
		} catch (Error err) {
			err.printStackTrace();
		}

	}

	protected void invoke(String methodName, Object arg) {
		invoke(this.mGameObjectName, methodName, arg);
	}

	protected void invoke(String methodName) {
		invoke(methodName, null);
	}

	protected void logDebug(String message) {
		if (mLogEnabled) {
			Log.d(TAG, message);
		}
	}

	protected void logWarning(String message) {
		if (mLogEnabled) {
			Log.w(TAG, message);
		}
	}

	/**
	 * Errors are logged even when logging is disabled.
	 */
	protected void logError(String message) {
		Log.e(TAG, message);
	}
}

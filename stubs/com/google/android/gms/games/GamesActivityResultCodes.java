/*
 * Stand-in for Google Play games (the game server is not rebuilt here): a result code of its
 * screens beyond the Activity ones.
 */
package com.google.android.gms.games;

import android.app.Activity;

public final class GamesActivityResultCodes {

	/** The screen's work needs the client to connect again. */
	public static final int RESULT_RECONNECT_REQUIRED = Activity.RESULT_FIRST_USER + 1000;

	private GamesActivityResultCodes() {
	}
}

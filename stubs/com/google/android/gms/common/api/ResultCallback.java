/*
 * Stand-in for Google Play services (sign-in and game servers are not rebuilt here): receives the
 * result of a PendingResult.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {

	void onResult(R result);
}

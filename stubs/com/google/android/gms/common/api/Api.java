/*
 * Stand-in for Google Play services (sign-in and game servers are not rebuilt here): names a
 * service (games, Google+, app state) that a GoogleApiClient is built for.
 */
package com.google.android.gms.common.api;

public final class Api {

	/** Options of a service, given with addApi. */
	public interface ApiOptions {
	}

	private final String mName;

	public Api(String name) {
		mName = name;
	}

	@Override
	public String toString() {
		return mName;
	}
}

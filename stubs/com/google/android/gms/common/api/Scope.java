/*
 * Stand-in for Google Play services (sign-in and game servers are not rebuilt here): an access
 * scope that a GoogleApiClient asks for.
 */
package com.google.android.gms.common.api;

public final class Scope {

	private final String mName;

	public Scope(String name) {
		mName = name;
	}

	@Override
	public String toString() {
		return mName;
	}
}

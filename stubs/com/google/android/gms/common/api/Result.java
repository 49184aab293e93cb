/*
 * Stand-in for Google Play services (sign-in and game servers are not rebuilt here): the outcome
 * of a call, which always carries a Status.
 */
package com.google.android.gms.common.api;

public interface Result {

	Status getStatus();
}

/*
 * Stand-in for the Google+ account API (sign-in servers are not rebuilt here).
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class PlusAccount {

	/** The stand-in keeps no default account: each connection takes the device's first one. */
	public void clearDefaultAccount(GoogleApiClient client) {
	}

	public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
		Status status = client.getStatus();
		client.disconnect();
		return new PendingResult<Status>(status);
	}
}

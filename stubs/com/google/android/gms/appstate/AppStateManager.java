/*
 * Stand-in for the app state service of Google Play services (its server is not rebuilt here):
 * the API, its scope and sign-out.
 */
package com.google.android.gms.appstate;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

public final class AppStateManager {

	public static final Api API = new Api("AppStateManager.API");
	public static final Scope SCOPE_APP_STATE = new Scope("appstate");

	private AppStateManager() {
	}

	public static PendingResult<Status> signOut(GoogleApiClient client) {
		return new PendingResult<Status>(client.getStatus());
	}
}

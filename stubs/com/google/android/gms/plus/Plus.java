/*
 * Stand-in for Google+ in Google Play services (sign-in servers are not rebuilt here): the API,
 * its scopes and options, the account and people APIs.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Plus {

	public static final Api API = new Api("Plus.API");
	public static final Scope SCOPE_PLUS_LOGIN = new Scope("plus.login");
	public static final Scope SCOPE_PLUS_PROFILE = new Scope("plus.profile");
	public static final PlusAccount AccountApi = new PlusAccount();
	public static final People PeopleApi = new People();

	private Plus() {
	}

	public static final class PlusOptions implements Api.ApiOptions {

		public static Builder builder() {
			return new Builder();
		}

		public static final class Builder {
			public PlusOptions build() {
				return new PlusOptions();
			}
		}
	}
}

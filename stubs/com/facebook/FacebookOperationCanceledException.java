/*
 * Stand-in for the Facebook SDK's cancel exception (the service can't be had here): the user
 * gave up an operation, e.g. a requests dialog that reached no one.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}

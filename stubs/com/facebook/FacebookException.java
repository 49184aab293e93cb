/*
 * Stand-in for the Facebook SDK's exception type (the service can't be had here): a failure
 * reported by the session or a dialog, with a message saying why.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}

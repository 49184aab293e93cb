/*
 * Stand-in for the Facebook SDK's request error (the service can't be had here): why the
 * stand-in Graph refused a request, and whether a missing permission was the cause.
 */
package com.facebook;

public class FacebookRequestError {

	public enum Category {
		PERMISSION, OTHER
	}

	private final String message;
	private final Category category;

	FacebookRequestError(String message, Category category) {
		this.message = message;
		this.category = category;
	}

	public String getErrorMessage() {
		return message;
	}

	public Category getCategory() {
		return category;
	}

	@Override
	public String toString() {
		return "FacebookRequestError(" + category + ", " + message + ")";
	}
}

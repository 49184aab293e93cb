/*
 * Stand-in for the Facebook SDK's session states (the service can't be had here): the states
 * the stand-in Session moves through.
 */
package com.facebook;

public enum SessionState {
	CREATED, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED
}

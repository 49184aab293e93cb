/*
 * Stand-in for the Facebook SDK's HTTP methods of a graph request (the service can't be had here).
 */
package com.facebook;

public enum HttpMethod {
	GET, POST
}

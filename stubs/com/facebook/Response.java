/*
 * Stand-in for the Facebook SDK's graph response (the service can't be had here): the stand-in
 * Graph's answer to one request, either a graph object or an error.
 */
package com.facebook;

public class Response {

	private final GraphObject graphObject;
	private final FacebookRequestError error;

	Response(GraphObject graphObject, FacebookRequestError error) {
		this.graphObject = graphObject;
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	@Override
	public String toString() {
		return "Response(" + (error != null ? error : graphObject.getInnerJSONObject()) + ")";
	}
}

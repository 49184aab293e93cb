/*
 * Stand-in for the Facebook SDK's graph request (the service can't be had here): a path,
 * parameters and method for the stand-in Graph, whose answer goes to the callback on the main
 * looper.
 */
package com.facebook;

import android.os.Bundle;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters != null ? parameters : new Bundle();
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	/**
	 * The stand-in Graph answers every API version alike.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback, String version) {
		this(session, graphPath, parameters, httpMethod, callback);
	}

	public static RequestAsyncTask executeBatchAsync(Request... requests) {
		return new RequestAsyncTask(requests).execute();
	}

	/**
	 * Asks the stand-in Graph and hands its answer to the callback.
	 */
	void run() {
		Response response = Graph.answer(session, graphPath, parameters, httpMethod);
		if (callback != null) {
			callback.onCompleted(response);
		}
	}
}

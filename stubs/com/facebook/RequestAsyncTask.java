/*
 * Stand-in for the Facebook SDK's asynchronous batch of graph requests (the service can't be had
 * here): execute() queues the requests on the main looper, where each is answered by the
 * stand-in Graph and its callback runs.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class RequestAsyncTask {

	private final Request[] requests;

	public RequestAsyncTask(Request... requests) {
		this.requests = requests;
	}

	public RequestAsyncTask execute() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (Request request : requests) {
					request.run();
				}
			}
		});
		return this;
	}
}

/*
 * Stand-in for the Facebook SDK's web dialogs (the service can't be had here); only the requests
 * dialog is here and it shows nothing. The request goes to those of the user's friends (see
 * com.facebook.Graph) listed in the parameter "to" (comma-separated ids): the listener gets, on
 * the main looper, "request" (a new id) and "to[0]", "to[1]", ...; with no known recipient the
 * dialog completes as cancelled by the user.
 */
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Graph;
import com.facebook.Session;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class WebDialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class RequestsDialogBuilder {
		private final Context context;
		private final Bundle parameters;
		private OnCompleteListener listener;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			this.context = context;
			this.parameters = parameters != null ? parameters : new Bundle();
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, parameters, listener);
		}
	}

	private final Context context;
	private final Bundle parameters;
	private final OnCompleteListener listener;

	private WebDialog(Context context, Bundle parameters, OnCompleteListener listener) {
		this.context = context;
		this.parameters = parameters;
		this.listener = listener;
	}

	public void show() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				complete();
			}
		});
	}

	private void complete() {
		List<JSONObject> people = Graph.people(context);
		Bundle values = new Bundle();
		int sent = 0;
		String to = parameters.getString("to");
		for (String id : to != null ? to.split(",") : new String[0]) {
			for (int i = 1; i < people.size(); i++) {
				if (people.get(i).optString("id").equals(id.trim())) {
					values.putString(String.format(Locale.ENGLISH, "to[%d]", sent++), id.trim());
					break;
				}
			}
		}
		if (listener == null) {
			return;
		}
		if (sent == 0) {
			listener.onComplete(null, new FacebookOperationCanceledException("No known recipient: the user cancelled the request"));
		} else {
			values.putString("request", Graph.newId());
			listener.onComplete(values, null);
		}
	}
}

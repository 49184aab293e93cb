/*
 * Stand-in for the Facebook SDK's login session (the sign-in service can't be had here). Opening
 * succeeds, with a new access token and read permissions, when the device holds an account of
 * type "com.facebook.auth.login", and fails with CLOSED_LOGIN_FAILED otherwise; no login screen
 * is shown. Every state change calls each of the session's callbacks once, later, on the main
 * looper. State, token and permissions can be saved to and restored from a Bundle.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public Session build() {
			return new Session(context);
		}
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	private static final List<String> READ_PERMISSIONS = Arrays.asList("public_profile", "user_friends");
	private static final String STATE_KEY = "com.facebook.Session.state";
	private static final String TOKEN_KEY = "com.facebook.Session.token";
	private static final String PERMISSIONS_KEY = "com.facebook.Session.permissions";

	private static Session activeSession = null;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final List<String> permissions = new ArrayList<String>();
	private SessionState state = SessionState.CREATED;
	private String accessToken = null;

	private Session(Context context) {
		this.context = context.getApplicationContext();
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * @param cache unused: the stand-in keeps no token cache, the Bundle holds the session
	 * @return the session saved in the bundle, or null when it holds none
	 */
	public static Session restoreSession(Context context, Object cache, StatusCallback callback, Bundle bundle) {
		if (bundle == null || bundle.getString(STATE_KEY) == null) {
			return null;
		}
		Session session = new Session(context);
		session.state = SessionState.valueOf(bundle.getString(STATE_KEY));
		session.accessToken = bundle.getString(TOKEN_KEY);
		session.permissions.addAll(bundle.getStringArrayList(PERMISSIONS_KEY));
		session.addCallback(callback);
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session == null || bundle == null) {
			return;
		}
		bundle.putString(STATE_KEY, session.state.name());
		bundle.putString(TOKEN_KEY, session.accessToken);
		bundle.putStringArrayList(PERMISSIONS_KEY, new ArrayList<String>(session.permissions));
	}

	/**
	 * Makes a new session the active one and opens it; the stand-in has no login screen, so
	 * allowLoginUI changes nothing.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public void openForRead(OpenRequest openRequest) {
		if (state != SessionState.CREATED) {
			throw new UnsupportedOperationException("Session was opened or closed before: " + state);
		}
		addCallback(openRequest.callback);
		if (Graph.people(context).isEmpty()) {
			setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("No Facebook account on this device"));
			return;
		}
		accessToken = UUID.randomUUID().toString();
		permissions.addAll(READ_PERMISSIONS);
		setState(SessionState.OPENED, null);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
		if (!isOpened()) {
			throw new UnsupportedOperationException("Session is not open: " + state);
		}
		for (String permission : newPermissionsRequest.permissions) {
			if (!permissions.contains(permission)) {
				permissions.add(permission);
			}
		}
		accessToken = UUID.randomUUID().toString();
		setState(SessionState.OPENED_TOKEN_UPDATED, null);
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		permissions.clear();
		setState(SessionState.CLOSED, null);
	}

	/**
	 * The stand-in starts no activity of its own, so no result is for it.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	public String getAccessToken() {
		return accessToken;
	}

	Context getContext() {
		return context;
	}

	@Override
	public String toString() {
		return "Session(" + state + ", " + permissions + ")";
	}

	private void setState(final SessionState newState, final Exception exception) {
		state = newState;
		for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.call(Session.this, newState, exception);
				}
			});
		}
	}
}

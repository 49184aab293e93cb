/*
 * Robolectric tests of the Facebook bridge reached through the game's activity. start seeds the
 * shadow AccountManager with Facebook accounts, clears the static active session, sets up the
 * activity and takes the FacebookApi from ActivityObserver; signedIn adds a successful login.
 * Replies meant for the game's "Facebook" object are read back from the "Unity" log tag by sent,
 * which idles the main looper first so posted replies are logged, then parses the last matching
 * reply as JSON. The last two tests read the request URL and app event logs of the activity
 * instead.
 */
package com.jalvator.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;

import com.facebook.Session;
import com.jalvator.games.UnityPlayerNativeActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	/** The game's activity with the given Facebook accounts on the device; the API as the game's scripts get it. */
	private static FacebookApi start(String... accounts) {
		for (String name : accounts) {
			// Only accounts of this type count: with none added, login fails with "No Facebook
			// account on this device".
			shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.facebook.auth.login"));
		}
		// The active session is static and would otherwise carry a login over from an earlier
		// test.
		Session.setActiveSession(null);
		Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		FacebookApi api = ActivityObserver.getFacebookApi();
		// sent matches replies by this name in its prefix.
		api.getEventListener().setGameObjectName("Facebook");
		return api;
	}

	private static FacebookApi signedIn(String... accounts) throws Exception {
		FacebookApi api = start(accounts);
		api.login();
		assertTrue(sent("OnLogin").getBoolean("success"));
		return api;
	}

	/** The last message sent to the game's method once the main looper is idle. */
	private static JSONObject sent(String method) throws Exception {
		ShadowLooper.idleMainLooper();
		// Example: "UnitySendMessage(Facebook, OnLogin, {\"success\":true})" loses the prefix and
		// the closing parenthesis, leaving {"success":true}.
		String prefix = "UnitySendMessage(Facebook, " + method + ", ", last = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			if (item.msg.startsWith(prefix)) {
				// Later entries overwrite earlier ones, so the newest reply for the method wins.
				last = item.msg.substring(prefix.length(), item.msg.length() - 1);
			}
		}
		return new JSONObject(last);
	}

	private static void assertError(String method, String errorCode) throws Exception {
		assertEquals(errorCode, sent(method).getString("errorCode"));
	}

	@Test
	public void loginAndLogout() throws Exception {
		FacebookApi api = signedIn("Jane Doe");
		assertNotNull(api.getAccessToken());
		api.logout();
		assertEquals("{\"success\":true}", sent("OnLogout").toString());
		assertNull(api.getAccessToken());
		// Logging out with no session gives ERROR_ALREADY_LOGGED_OUT instead of a second success.
		api.logout();
		assertError("OnLogout", "ERROR_ALREADY_LOGGED_OUT");
	}

	@Test
	public void withoutAccountLoginFailsAndNothingNeedingItRuns() throws Exception {
		FacebookApi api = start();
		api.login();
		assertEquals("{\"success\":false,\"errorCode\":\"ERROR_FACEBOOK_INTERNAL\",\"errorMsg\":\"No Facebook account on this device\"}",
				sent("OnLogin").toString());
		assertNull(api.getAccessToken());
		api.post("name", "caption", "description", "https://example.com", null);
		assertError("OnPost", "ERROR_IS_NOT_SIGNED_IN");
		// The null argument is reported although nobody is signed in, so the argument check comes
		// before the sign-in check.
		api.post((android.os.Bundle) null);
		assertError("OnPost", "ERROR_ARGUMENT_IS_NULL");
		api.requestMeData();
		assertError("OnMeData", "ERROR_IS_NOT_SIGNED_IN");
		api.friendRequest();
		assertError("OnFriendRequest", "ERROR_IS_NOT_SIGNED_IN");
		api.appRequest("john.roe", "title", "message", "data", null);
		assertError("OnAppRequest", "ERROR_IS_NOT_SIGNED_IN");
	}

	@Test
	public void postAsksForPublishPermissionThenPosts() throws Exception {
		FacebookApi api = signedIn("Jane Doe");
		api.post("Stars", "caption", "description", "https://example.com", "https://example.com/p.png");
		JSONObject post = sent("OnPost");
		assertTrue(post.getBoolean("success"));
		assertTrue(post.getString("postId"), post.getString("postId").startsWith("jane.doe_"));
		// Posting added publish_actions to the session, which login alone did not ask for.
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
	}

	@Test
	public void meData() throws Exception {
		// With several accounts, me data belongs to the first account added.
		signedIn("Jane Doe", "John Roe").requestMeData();
		assertEquals("{\"id\":\"jane.doe\",\"first_name\":\"Jane\",\"last_name\":\"Doe\"}",
				sent("OnMeData").getJSONObject("meData").toString());
	}

	@Test
	public void friends() throws Exception {
		signedIn("Jane Doe", "John Roe", "Ann Lee").friendRequest();
		// The friend list is the other accounts, in the order they were added.
		assertEquals("[{\"id\":\"john.roe\",\"name\":\"John Roe\"},{\"id\":\"ann.lee\",\"name\":\"Ann Lee\"}]",
				sent("OnFriendRequest").getJSONArray("friendList").toString());
	}

	@Test
	public void appRequest() throws Exception {
		FacebookApi api = signedIn("Jane Doe", "John Roe", "Ann Lee");
		api.appRequest("john.roe,ann.lee", "Help", "Send me a star", "{\"star\":1}", null);
		assertEquals("[\"john.roe\",\"ann.lee\"]", sent("OnAppRequest").getJSONArray("sendedList").toString());
		api.appRequest("nobody", "Help", "Send me a star", null, null);
		// A recipient that matches no account ends as a cancelled request.
		assertError("OnAppRequest", "ERROR_USER_CANCELLED");
	}

	@Test
	public void requestUrlIsReadOnce() {
		ActivityController<UnityPlayerNativeActivity> controller = Robolectric.buildActivity(UnityPlayerNativeActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://stars.example/r/1"))).setup();
		assertEquals("https://stars.example/r/1", ActivityObserver.getRequestUrl());
		// Reading the URL consumes it; a second read gives null.
		assertNull(ActivityObserver.getRequestUrl());
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://stars.example/r/2")));
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://stars.example/r/3")));
		// Only the newest of several new intents is kept.
		assertEquals("https://stars.example/r/3", ActivityObserver.getRequestUrl());
		assertNull(ActivityObserver.getRequestUrl());
	}

	@Test
	public void appEventsFollowResumeAndPause() {
		// setup resumes the activity, so the newest AppEventsLogger entry is its activation; after
		// pause it is its deactivation.
		ActivityController<UnityPlayerNativeActivity> controller = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AppEventsLogger");
		assertEquals("activateApp(" + controller.get() + ")", logs.get(logs.size() - 1).msg);
		controller.pause();
		logs = ShadowLog.getLogsForTag("AppEventsLogger");
		assertEquals("deactivateApp(" + controller.get() + ")", logs.get(logs.size() - 1).msg);
	}
}

/*
 * Robolectric tests of the Parse push integration. They cover start-up logging of Parse setup and
 * app-open tracking, the stored on/off switch, default push callback subscription, local pushes
 * scheduled through AlarmManager, and remote pushes broadcast to PushReceiver. A fresh game
 * activity is set up before each test, and notifications are read back after idling the main
 * looper. Tests stop the game when they need it in the background, since pushes are not shown
 * while it is in the foreground.
 */
package com.jalvator.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalvator.games.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * The smallest payload that gets shown: an aps alert with a localisation key.
	 */
	private static final String ENERGY = "{\"aps\":{\"alert\":{\"loc-key\":\"push_energy_full\"}}}";

	private ActivityController<UnityPlayerNativeActivity> game;
	private Application app;

	@Before
	public void start() {
		game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Parse calls appear under the "Parse" log tag; an empty prefix returns all of them.
	 */
	private List<String> parseLog(String prefix) {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Parse")) {
			if (item.msg.startsWith(prefix)) {
				lines.add(item.msg);
			}
		}
		return lines;
	}

	private List<Notification> posted() {
		// Runs posted main-looper work first; the result is every notification currently shown,
		// not only new ones.
		ShadowLooper.idleMainLooper();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private List<Notification> remote(String data) {
		// Delivers a remote push whose data sits in the PUSH_PARSE_DATA extra.
		app.sendBroadcast(new Intent(PushReceiver.RECEIVER_ACTION).putExtra(PushReceiver.PUSH_PARSE_DATA, data));
		return posted();
	}

	@Test
	public void parseSetupAndOpenTracking() {
		Intent launch = game.get().getIntent();
		Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("stars://open"));
		game.newIntent(open);
		// The local datastore is enabled before initialization, and the launch intent and the
		// later one are each tracked, in order.
		assertEquals(Arrays.asList("enableLocalDatastore()", "initialize(PARSE_APP_ID, PARSE_CLIENT_ID) localDatastore=true",
				"trackAppOpenedInBackground(" + launch + ")", "trackAppOpenedInBackground(" + open + ")"), parseLog(""));
	}

	@Test
	public void pushSwitch() {
		// The switch starts off.
		assertFalse(PushManager.getState(app));
		PushManager.setState(app, true);
		assertTrue(PushManager.getState(app));
		PushManager.setState(app, false);
		assertFalse(PushManager.getState(app));
	}

	@Test
	public void subscribe() {
		String target = "setDefaultPushCallback(" + UnityPlayerNativeActivity.class.getName() + ")";
		PushManager.subscribe();
		PushManager.subscribe(UnityPlayerNativeActivity.class.getName());
		PushManager.subscribe(UnityPlayerNativeActivity.class);
		PushManager.unsubscribe();
		PushManager.subscribe("com.jalvator.games.NoSuchActivity");
		// Three forms of subscribe log the same target, unsubscribe clears it, and an unknown
		// class name logs nothing.
		assertEquals(Arrays.asList(target, target, target, "setDefaultPushCallback(null)"), parseLog("setDefault"));
	}

	@Test
	public void localPush() {
		PushManager.setState(app, true);
		// Stopped so the app is in the background, where pushes are shown.
		game.pause().stop();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ArrayList<String> args = new ArrayList<String>(Arrays.asList("Ann", "7"));
		// 35 days: more milliseconds than an int holds.
		long now = System.currentTimeMillis();
		PushManager.registerLocalPush("push_friend_beat", args, 3024000);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// 3024000 seconds times 1000 is 3,024,000,000 ms, above Integer.MAX_VALUE of
		// 2,147,483,647.
		assertEquals(now + 3024000000L, alarm.getTriggerAtMs(), 1000);
		// Registering the same key again replaces the alarm rather than adding one.
		PushManager.registerLocalPush("push_friend_beat", args, 60);
		assertEquals(1, alarms.getScheduledAlarms().size());
		alarm = alarms.peekNextScheduledAlarm();
		assertEquals(now + 60000, alarm.getTriggerAtMs(), 1000);

		alarms.fireAlarm(alarm);
		List<Notification> posted = posted();
		assertEquals(1, posted.size());
		Notification n = posted.get(0);
		// The arguments fill the localised text in order; the title is the application name.
		assertEquals("Ann beat your score with 7 stars!", shadowOf(n).getContentText());
		assertEquals("Stars", shadowOf(n).getContentTitle());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(UnityPlayerNativeActivity.class.getName(), tap.getComponent().getClassName());

		// A delay of zero leaves no alarm scheduled.
		PushManager.registerLocalPush("push_friend_beat", args, 0);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void remotePushDataWinsAndUpdateOpensStore() {
		PushManager.setState(app, true);
		game.pause().stop();
		// The broadcast carries both extras; the PUSH_PARSE_DATA payload decides what is shown.
		app.sendBroadcast(new Intent(PushReceiver.RECEIVER_ACTION).putExtra(PushReceiver.PUSH_VALUE, ENERGY)
				.putExtra(PushReceiver.PUSH_PARSE_DATA, "{\"aps\":{\"alert\":{\"loc-key\":\"push_update\"}}}"));
		List<Notification> posted = posted();
		assertEquals(1, posted.size());
		assertEquals("A new version of Stars is out!", shadowOf(posted.get(0)).getContentText());
		Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		assertEquals("market://details?id=com.ralneno.stars", tap.getDataString());

		// A later push opens the game with its own data.
		remote(ENERGY);
		String second = "{\"aps\":{\"alert\":{\"loc-key\":\"push_energy_full\"}},\"bonus\":2}";
		List<String> data = new ArrayList<String>();
		for (Notification n : remote(second)) {
			// Each shown notification's tap intent carries the JSON of its own push.
			data.add(shadowOf(n.contentIntent).getSavedIntent().getStringExtra(PushReceiver.PUSH_PARSE_DATA));
		}
		// The second push's own data, including "bonus", reaches the game.
		assertTrue(data.contains(second));
	}

	@Test
	public void foregroundAndClearing() {
		PushManager.setState(app, true);
		// Nothing is shown while the game is in the foreground.
		assertTrue(remote(ENERGY).isEmpty());
		game.pause().stop();
		assertEquals(1, remote(ENERGY).size());
		game.restart();
		// Restarting the game clears the shown notification.
		assertTrue(posted().isEmpty());
		assertTrue(remote(ENERGY).isEmpty());
	}

	@Test
	public void nothingPostedWhenOffOrBadPayload() {
		game.pause().stop();
		// The switch is off by default, so nothing is shown.
		assertTrue(remote(ENERGY).isEmpty());
		PushManager.setState(app, true);
		// Payloads lacking aps, alert or loc-key, or not JSON at all, post nothing.
		for (String bad : new String[] { "{}", "{\"aps\":{}}", "{\"aps\":{\"alert\":{}}}", "not json" }) {
			assertTrue(bad, remote(bad).isEmpty());
		}
		// A valid payload still posts, so the switch was on for the checks above.
		assertEquals(1, remote(ENERGY).size());
	}
}

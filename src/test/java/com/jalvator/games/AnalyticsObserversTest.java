/*
 * Drives the game's activity through its lifecycle and checks the static fields on which the
 * analytics and ad SDK classes record what the observers passed them. reset clears those fields
 * before each test, as they outlive a test; each test then steps the controller itself and asserts
 * which step set or cleared which field.
 */
package com.jalvator.games;

import static org.junit.Assert.*;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.nativex.monetization.MonetizationManager;
import com.tapjoy.TapjoyConnect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The analytics and ad observers, reached through the game's activity lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsObserversTest {

	/**
	 * Built but not created; each test runs the lifecycle steps it needs.
	 */
	private final ActivityController<UnityPlayerNativeActivity> c = Robolectric.buildActivity(UnityPlayerNativeActivity.class);

	@Before
	public void reset() {
		FlurryAgent.captureUncaughtExceptions = false;
		FlurryAgent.continueSessionMillis = 0;
		FlurryAgent.sessionKey = null;
		MonetizationManager.sessionAppId = null;
		TapjoyConnect.appId = TapjoyConnect.secretKey = null;
		TapjoyConnect.connectFlags = null;
		EasyTracker t = EasyTracker.getInstance(RuntimeEnvironment.getApplication());
		t.startedActivity = t.stoppedActivity = null;
	}

	@Test
	public void flurrySettingsOnCreateSessionFromStartToStop() {
		c.create();
		assertTrue(FlurryAgent.captureUncaughtExceptions);
		assertEquals(10000, FlurryAgent.continueSessionMillis);
		// Created only: the session key is set at start, not at create.
		assertNull(FlurryAgent.sessionKey);
		c.start();
		assertEquals("FLURRY_APP_KEY", FlurryAgent.sessionKey);
		assertSame(c.get(), FlurryAgent.sessionContext);
		c.resume().pause().stop();
		// Stopping ends the session by clearing its key.
		assertNull(FlurryAgent.sessionKey);
	}

	@Test
	public void nativexSessionFromResumeToDestroy() {
		c.create().start();
		assertNull(MonetizationManager.sessionAppId);
		c.resume();
		assertEquals("NATIVEX_APP_ID", MonetizationManager.sessionAppId);
		assertSame(c.get(), MonetizationManager.sessionContext);
		c.pause().stop();
		// Pause and stop keep the session; only destroy ends it.
		assertEquals("NATIVEX_APP_ID", MonetizationManager.sessionAppId);
		c.destroy();
		assertNull(MonetizationManager.sessionAppId);
	}

	@Test
	public void tapjoyConnectsOnCreate() {
		c.create();
		assertEquals("TAPJOY_APP_ID", TapjoyConnect.appId);
		assertEquals("TAPJOY_SECRET", TapjoyConnect.secretKey);
		assertEquals("yes", TapjoyConnect.connectFlags.get("skip_integrations"));
		assertSame(c.get(), TapjoyConnect.connectContext);
	}

	@Test
	public void easyTrackerGetsActivityStartAndStop() {
		EasyTracker t = EasyTracker.getInstance(RuntimeEnvironment.getApplication());
		c.create().start();
		assertSame(c.get(), t.startedActivity);
		assertNull(t.stoppedActivity);
		c.resume().pause().stop();
		assertSame(c.get(), t.stoppedActivity);
	}
}

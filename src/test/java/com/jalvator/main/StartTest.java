/*
 * Robolectric tests of the game's start-up wiring. They cover the manifest's application class,
 * the activity becoming UnityPlayer's current activity, receivers named in meta-data being called
 * on lifecycle events, and the timer and visibility listener that put the system bars into sticky
 * immersive mode. Checks that depend on timing poll with real sleeps under a bounded deadline,
 * idling the main looper so work posted there runs.
 */
package com.jalvator.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.jalvator.games.ActivityEventsTransferer;
import com.jalvator.games.UnityPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Keeps only the three immersive flags: 0 when the bars are shown, all three when they are
	 * hidden.
	 */
	private static int stickyImmersive(View decorView) {
		return decorView.getSystemUiVisibility() & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	/** The manifest's receivers are reached from the real Application and Activity. */
	@Test
	public void applicationAndActivityRelayTheirLifecycle() {
		// Robolectric builds the application class named in the manifest.
		assertTrue(RuntimeEnvironment.getApplication() instanceof UnityApplication);
		UnityPlayerNativeActivity activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		assertSame(activity, UnityPlayer.currentActivity);

		// com.jalvator.tools.ActivityObserver.onStart hides the system bars again when they come back.
		View decorView = activity.getWindow().getDecorView();
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		// Reports the bars as visible again, as the system does when they come back.
		decorView.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
		assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, stickyImmersive(decorView));
	}

	/** A few seconds after start the activity's timer hides the bars. */
	@Test
	public void startHidesTheSystemBarsOnTime() throws Exception {
		UnityPlayerNativeActivity activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		View decorView = activity.getWindow().getDecorView();
		// Real time, not looper time: polls for up to eight seconds, idling the main looper after
		// each 100 ms sleep so work the timer posts there can run.
		long end = System.currentTimeMillis() + 8000;
		while (stickyImmersive(decorView) == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			shadowOf(activity.getMainLooper()).idle();
		}
		assertTrue(stickyImmersive(decorView) != 0);
	}

	private static long timerThreads() {
		// java.util.Timer names its threads "Timer-" plus a number, so this counts live timers.
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
	}

	/** Each start replaces the bar timer instead of adding a thread. */
	@Test
	public void restartsKeepOneBarTimer() throws Exception {
		// Baseline, since other timers may already be running.
		long before = timerThreads();
		ActivityController<UnityPlayerNativeActivity> game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		// Two stop and restart cycles, each starting the bar timer again.
		game.pause().stop().restart().resume().pause().stop().restart();
		long end = System.currentTimeMillis() + 2000;
		// A cancelled timer's thread ends on its own schedule, so this waits up to two seconds
		// before requiring at most one more thread than the baseline.
		while (timerThreads() > before + 1 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(timerThreads() <= before + 1);
	}

	/** A class named in meta-data but missing is logged and skipped; the others still run. */
	@Test
	public void missingReceiverClassIsSkipped() {
		Application application = RuntimeEnvironment.getApplication();
		// Entries put in this bundle are seen by later meta-data reads of the application.
		Bundle metaData = shadowOf(application.getPackageManager())
				.getInternalMutablePackageInfo(application.getPackageName()).applicationInfo.metaData;
		// The key is the receiver class and the value is the transferer that should call it;
		// neither class exists.
		metaData.putString("com.example.Missing", "ApplicationEventsTransferer");
		metaData.putString("com.example.MissingToo", "ActivityEventsTransferer");

		// The application was created before these entries existed, so its transferer is built and
		// started again here.
		new ApplicationEventsTransferer(application).onCreate();
		UnityPlayerNativeActivity activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();

		assertTrue(ShadowLog.getLogsForTag("ApplicationEventsTransferer").stream().anyMatch(log -> log.msg.endsWith("com.example.Missing")));
		assertTrue(ShadowLog.getLogsForTag("ActivityEventsTransferer").stream().anyMatch(log -> log.msg.endsWith("com.example.MissingToo")));
		activity.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
		// The visibility change still hides the bars again, so the other receivers kept working.
		assertTrue(stickyImmersive(activity.getWindow().getDecorView()) != 0);
	}

	/** A receiver declaring the activity's own primitive parameter types. */
	public static class PrimitiveReceiver {
		static final List<String> calls = new ArrayList<>();

		public static void onWindowFocusChanged(boolean hasFocus) { calls.add("focus " + hasFocus); }
		public static void onPanelClosed(int featureId, Menu menu) { calls.add("panel " + featureId); }
		public static void onPrepareDialog(int id, Dialog dialog) { calls.add("dialog " + id); }
		/**
		 * Overload with a Bundle; the transferer must pick it by its parameter list.
		 */
		public static void onPrepareDialog(int id, Dialog dialog, Bundle args) { calls.add("dialog " + id + " " + args.getString("level")); }
		public static void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) { calls.add("theme " + resid + " " + first); }
		public static void onTitleChanged(CharSequence title, int color) { calls.add("title " + title + " " + color); }
	}

	/** Callbacks with int or boolean parameters reach receivers that declare them as the activity does. */
	@Test
	public void primitiveParametersAreForwarded() {
		Application application = RuntimeEnvironment.getApplication();
		// Registers this class as a receiver of activity events.
		shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
				.applicationInfo.metaData.putString(PrimitiveReceiver.class.getName(), "ActivityEventsTransferer");
		UnityPlayerNativeActivity activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		// The activity's own start sets its title.
		assertTrue(PrimitiveReceiver.calls.contains("title Stars 0"));
		// Drops the calls made during setup, so only the direct calls below remain.
		PrimitiveReceiver.calls.clear();
		// A transferer built directly on the activity, whose callbacks are invoked by hand with
		// primitive arguments.
		ActivityEventsTransferer transferer = new ActivityEventsTransferer(activity);
		Bundle args = new Bundle();
		args.putString("level", "7");
		transferer.onWindowFocusChanged(true);
		transferer.onPanelClosed(2, null);
		transferer.onPrepareDialog(3, null);
		transferer.onPrepareDialog(4, null, args);
		transferer.onApplyThemeResource(activity.getTheme(), 5, false);
		transferer.onTitleChanged("Stars", 6);
		// Each call arrives once, in call order, with its int and boolean values intact.
		assertEquals(List.of("focus true", "panel 2", "dialog 3", "dialog 4 7", "theme 5 false", "title Stars 6"), PrimitiveReceiver.calls);
	}
}

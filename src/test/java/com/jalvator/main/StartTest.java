package com.jalvator.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.view.View;

import com.jalvator.games.UnityPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private static int stickyImmersive(View decorView) {
		return decorView.getSystemUiVisibility() & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	/** Jobs 1, 2 and 10: the manifest's receivers are reached from the real Application and Activity. */
	@Test
	public void applicationAndActivityRelayTheirLifecycle() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof UnityApplication);
		UnityPlayerNativeActivity activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		assertSame(activity, UnityPlayer.currentActivity);

		// com.jalvator.tools.ActivityObserver.onStart hides the system bars again when they come back.
		View decorView = activity.getWindow().getDecorView();
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		decorView.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
		assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, stickyImmersive(decorView));
	}

	/** Job 10: a few seconds after start the activity's timer hides the bars. */
	@Test
	public void startHidesTheSystemBarsOnTime() throws Exception {
		UnityPlayerNativeActivity activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		View decorView = activity.getWindow().getDecorView();
		long end = System.currentTimeMillis() + 8000;
		while (stickyImmersive(decorView) == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			shadowOf(activity.getMainLooper()).idle();
		}
		assertTrue(stickyImmersive(decorView) != 0);
	}

	/** A class named in meta-data but missing is logged and skipped; the others still run. */
	@Test
	public void missingReceiverClassIsSkipped() {
		Application application = RuntimeEnvironment.getApplication();
		Bundle metaData = shadowOf(application.getPackageManager())
				.getInternalMutablePackageInfo(application.getPackageName()).applicationInfo.metaData;
		metaData.putString("com.example.Missing", "ApplicationEventsTransferer");
		metaData.putString("com.example.MissingToo", "ActivityEventsTransferer");

		new ApplicationEventsTransferer(application).onCreate();
		UnityPlayerNativeActivity activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();

		assertTrue(ShadowLog.getLogsForTag("ApplicationEventsTransferer").stream().anyMatch(log -> log.msg.endsWith("com.example.Missing")));
		assertTrue(ShadowLog.getLogsForTag("ActivityEventsTransferer").stream().anyMatch(log -> log.msg.endsWith("com.example.MissingToo")));
		activity.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
		assertTrue(stickyImmersive(activity.getWindow().getDecorView()) != 0);
	}
}

package com.ralneno.stars;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;
import com.jalvator.games.UnityPlayerNativeActivity;
import com.jalvator.google.billing.IabManager;
import com.jalvator.google.gms.GooglePlayEventListener;
import com.jalvator.google.gms.GooglePlayServices;
import com.jalvator.tools.AssetBundlesManager;
import com.jalvator.tools.GMailAccountsInfo;
import com.jalvator.tools.MemoryUseInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game's Android side under Robolectric, its host here: the launcher activity is
 * created, started and resumed with the real manifest and resources, then a few calls play the
 * game scripts' part, and the log (each UnitySendMessage line among it) is printed. Run it with
 * `mvn -B test -Dtest=StartGame`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The host's part: the permissions granted at install, the device's accounts and the store's billing service.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		shadowOf(AccountManager.get(app)).addAccount(new Account("Jane Doe", "com.google"));
		shadowOf(AccountManager.get(app)).addAccount(new Account("Jane Doe", "com.facebook.auth.login"));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(InAppBillingService.PACKAGE),
				new ComponentName(InAppBillingService.PACKAGE, InAppBillingService.class.getName()),
				new InAppBillingService(app));

		ActivityController<UnityPlayerNativeActivity> game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();

		// The game's scripts.
		Log.i("Game", "MemoryUseInfo.get() = " + MemoryUseInfo.get());
		Log.i("Game", "GMailAccountsInfo.getAccounts() = " + GMailAccountsInfo.getAccounts());
		AssetBundlesManager.getAmbCallback().setGameObjectName("AssetBundles");
		AssetBundlesManager.unpackBundles();
		IabManager billing = com.jalvator.google.billing.ActivityObserver.getBillingManager();
		billing.getBillingCallback().setGameObjectName("Billing");
		billing.checkBillingSupported();
		GooglePlayServices games = com.jalvator.google.gms.ActivityObserver.getGooglePlayServices();
		((GooglePlayEventListener) games.getEventListener()).setGameObjectName("GooglePlay");
		games.signIn(GooglePlayServices.CLIENT_GAMES | GooglePlayServices.CLIENT_PLUS);
		com.jalvator.facebook.ActivityObserver.getFacebookApi().getEventListener().setGameObjectName("Facebook");
		com.jalvator.facebook.ActivityObserver.getFacebookApi().login();

		long end = System.currentTimeMillis() + 10000;
		while (ShadowLog.getLogsForTag("Unity").stream().noneMatch(log -> log.msg.contains("OnAssetBundlesPathReceived"))
				&& System.currentTimeMillis() < end) {
			idleMainLooper();
			Thread.sleep(20);
		}
		idleMainLooper();
		game.pause().stop().destroy();

		for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
			System.out.println("VDIWEA".charAt(log.type - Log.VERBOSE) + "/" + log.tag + ": " + log.msg);
		}
	}
}

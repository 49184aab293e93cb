/*
 * Robolectric tests of IabManager reached through the game's activity. start registers a fake
 * store binder for the billing bind intent, sets up the activity, takes the manager from
 * ActivityObserver and checks billing support; PaidBillingService stands for a store in which the
 * given purchase tokens are owned. Replies meant for the game's "Billing" object are read from the
 * "Unity" log tag after idling the main looper, and assertSent checks only the newest. tearDown
 * destroys the activity after each test, which unbinds the service and drops the manager.
 */
package com.jalvator.google.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.android.vending.billing.InAppBillingService;
import com.jalvator.games.UnityPlayerNativeActivity;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/** The game's activity with the real manifest, then the billing manager as the scripts call it. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	private static final ComponentName STORE = new ComponentName(InAppBillingService.PACKAGE, InAppBillingService.class.getName());
	private ActivityController<UnityPlayerNativeActivity> controller;

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Registers service (null: none) as the store's billing service, starts the game and checks billing. */
	private IabManager start(IBinder service) {
		// With null nothing answers the bind intent, so the check reports billing unsupported.
		if (service != null) {
			Intent bind = new Intent(InAppBillingService.BIND_ACTION).setPackage(InAppBillingService.PACKAGE);
			// The intent matches the action and package the helper binds with, so its bindService
			// reaches this binder.
			shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, STORE, service);
		}
		controller = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		IabManager manager = ActivityObserver.getBillingManager();
		manager.getBillingCallback().setGameObjectName("Billing");
		manager.checkBillingSupported();
		// Idled so the support check has replied before the manager is returned.
		idleMainLooper();
		return manager;
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	private static List<ShadowLog.LogItem> sent() {
		return ShadowLog.getLogsForTag("Unity");
	}

	private static void assertSent(String method, String arg) {
		idleMainLooper();
		assertEquals("UnitySendMessage(Billing, " + method + ", " + arg + ")", sent().get(sent().size() - 1).msg);
	}

	private static String order(String token) {
		// Example: order("t1") holds the URL-safe Base64 of the purchase JSON for t1 and the
		// signature "sig-t1", the form in which the manager reports an order.
		String check = Base64.getUrlEncoder().encodeToString(PaidBillingService.json(token).getBytes());
		return "{\"check\":\"" + check + "\",\"signature\":\"sig-" + token + "\"}";
	}

	private static ServiceConnection lastBound() {
		List<ServiceConnection> bound = shadowOf(app()).getBoundServiceConnections();
		return bound.get(bound.size() - 1);
	}

	@Test
	public void billingSupportedThenServiceLost() throws Exception {
		IabManager manager = start(new InAppBillingService(app()));
		// the store answers "billing unavailable" to an app that does not ask for this permission
		assertTrue(Arrays.asList(app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS)
			.requestedPermissions).contains("com.android.vending.BILLING"));
		assertSent("OnBillingSupported", "{\"billingSupported\":true}");
		// Calling the connection directly stands for the store going away; afterwards the manager
		// has no service and detail lookups give null.
		lastBound().onServiceDisconnected(STORE);
		assertSent("OnIabServiceDisconnected", "");
		assertNull(manager.getSkuDetails("no_ads"));
	}

	@Test
	public void noBillingService() {
		IabManager manager = start(null);
		assertSent("OnBillingSupported", "{\"billingSupported\":false}");
		// A second check now fails already at bindService.
		shadowOf(app()).declareActionUnbindable(InAppBillingService.BIND_ACTION);
		manager.checkBillingSupported();
		assertSent("OnBillingSupported", "{\"billingSupported\":false}");
		int count = sent().size();
		manager.launchPurchaseFlow("no_ads", "payload");
		assertSent("OnPurchaseFinished", "{\"statusCode\":-1008}");
		assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
		manager.queryInventory();
		idleMainLooper();
		// count+1 is only the purchase failure: the failed inventory query sends the game nothing.
		assertEquals(count + 1, sent().size());
	}

	@Test
	public void inventoryUnpaidAndPaid() {
		IabManager manager = start(new InAppBillingService(app()));
		manager.queryInventory();
		assertSent("OnInventoryReceived", "{\"statusCode\":0,\"orders\":[]}");
		assertNull(manager.getPurchaseCheck("t1"));
		// Destroyed so the next start builds a fresh activity and manager bound to the paid store.
		controller.destroy();

		manager = start(new PaidBillingService(app(), "t1", "t2"));
		manager.queryInventory();
		assertSent("OnInventoryReceived", "{\"statusCode\":0,\"orders\":[" + order("t1") + "," + order("t2") + "]}");
		assertEquals(PaidBillingService.json("t2"), manager.getPurchaseCheck("t2"));
	}

	@Test
	public void purchaseFlow() {
		IabManager manager = start(new InAppBillingService(app()));
		// Cleared so the empty log below shows that starting the screen sends no reply of its own.
		ShadowLog.clear();
		manager.launchPurchaseFlow("stars_pack_small", "payload");
		idleMainLooper();
		IntentForResult buy = shadowOf(controller.get()).getNextStartedActivityForResult();
		assertEquals("stars_pack_small", buy.intent.getStringExtra("ITEM_ID"));
		assertTrue(sent().isEmpty());
		shadowOf(controller.get()).receiveResult(buy.intent, Activity.RESULT_CANCELED, null);
		assertSent("OnPurchaseFinished", "{\"statusCode\":-1005}");

		manager.launchPurchaseFlow("gold_crown", "payload");
		// The store refuses this product with code 4, which reaches the game unchanged, and no
		// screen starts.
		assertSent("OnPurchaseFinished", "{\"statusCode\":4}");
		assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());

		// A paid screen result, as only a test can give it.
		manager.launchPurchaseFlow("stars_pack_small", "payload");
		buy = shadowOf(controller.get()).getNextStartedActivityForResult();
		// The fake screen never returns a paid result, so one is built here with the extras the
		// helper reads.
		Intent paid = new Intent().putExtra("INAPP_PURCHASE_DATA", PaidBillingService.json("t9")).putExtra("INAPP_DATA_SIGNATURE", "sig-t9");
		shadowOf(controller.get()).receiveResult(buy.intent, Activity.RESULT_OK, paid);
		assertSent("OnPurchaseFinished", "{\"statusCode\":0,\"order\":" + order("t9") + "}");
		assertEquals(PaidBillingService.json("t9"), manager.getPurchaseCheck("t9"));
	}

	@Test
	public void skuDetails() {
		IabManager manager = start(new InAppBillingService(app()));
		assertTrue(manager.getSkuDetails("no_ads").contains("\"productId\":\"no_ads\""));
		assertNull(manager.getSkuDetails("gold_crown"));
	}

	@Test
	public void consume() {
		PaidBillingService store = new PaidBillingService(app(), "t1", "t2", "t3");
		IabManager manager = start(store);
		manager.queryInventory();
		idleMainLooper();
		manager.consumePurchase("t1");
		assertSent("OnConsumingFinished", "{\"statusCode\":0,\"order\":" + order("t1") + "}");
		// A consumed token is no longer known to the manager.
		assertNull(manager.getPurchaseCheck("t1"));
		int count = sent().size();
		manager.consumePurchase("t1");
		store.owned.remove("t2");
		manager.consumePurchase("t2");
		idleMainLooper();
		// Neither call reached the game: t1 is unknown to the manager, and the failed consumption
		// of t2, which the store no longer owns, leaves it with the manager.
		assertEquals(count, sent().size());
		assertEquals(PaidBillingService.json("t2"), manager.getPurchaseCheck("t2"));
		manager.consumePurchaseArray("[\"t3\",\"t1\",\"t2\"]");
		// The array reply skips the unknown t1 and keeps the input order of the rest, with t2
		// carrying the store's failure code.
		assertSent("OnConsumingFinishedArray", "[{\"statusCode\":0,\"order\":" + order("t3") + "},{\"statusCode\":8,\"order\":" + order("t2") + "}]");
	}

	@Test
	public void destroyDisposesAndCreateMakesNew() {
		IabManager first = start(new InAppBillingService(app()));
		ServiceConnection connection = lastBound();
		controller.destroy();
		assertNull(ActivityObserver.getBillingManager());
		// Destroying the activity unbinds the billing connection and clears the manager; a new
		// activity gets a new manager.
		assertTrue(shadowOf(app()).getUnboundServiceConnections().contains(connection));
		controller = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		assertNotNull(ActivityObserver.getBillingManager());
		assertNotSame(first, ActivityObserver.getBillingManager());
	}
}

/*
 * Robolectric tests that start the game's launcher activity and check the helper classes mostly by
 * what they send to the game. Each UnitySendMessage is logged under the tag "Unity", and
 * unityMessages turns those log lines into "method arg" strings. The network tests send
 * connectivity broadcasts carrying a made-up NetworkInfo and point the reachability check at
 * loopback ports. Because that check runs on a background thread, awaitMessage idles the main
 * looper and polls until the expected message arrives. ConnectManager's host, port, monitoring and
 * GameObject name are static, so each network test resets the host to null and port 80 in finally.
 */
package com.jalvator.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.jalvator.games.UnityPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

	/**
	 * Rebuilt before each test; idling its main looper delivers broadcasts and work posted back to
	 * the UI thread.
	 */
	private Activity activity;

	@Before
	public void startGame() {
		// setup() drives the activity through create, start and resume, so its receivers are
		// registered before a test runs.
		activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
	}

	/** The messages the game received, as "method arg". */
	private static List<String> unityMessages(String gameObject) {
		// For the log "UnitySendMessage(Network, OnShowWaitDialog, {\"isShow\":false})" this gives
		// "OnShowWaitDialog {\"isShow\":false}": the prefix and the closing parenthesis are cut,
		// and only the first ", " becomes a space, so commas inside the JSON argument stay.
		return ShadowLog.getLogsForTag("Unity").stream()
				.filter(log -> log.msg.startsWith("UnitySendMessage(" + gameObject + ", "))
				.map(log -> log.msg.substring(("UnitySendMessage(" + gameObject + ", ").length(), log.msg.length() - 1).replaceFirst(", ", " "))
				.collect(Collectors.toList());
	}

	/** Idles the main looper until the game has received the message, for tasks that run on a background thread. */
	private List<String> awaitMessage(String gameObject, String message) throws InterruptedException {
		// After 30 s the loop gives up and returns what has arrived, so the caller's assertion
		// fails and shows the real list.
		long end = System.currentTimeMillis() + 30000;
		while (!unityMessages(gameObject).contains(message) && System.currentTimeMillis() < end) {
			shadowOf(activity.getMainLooper()).idle();
			// The sleep gives the background check time to finish and post its result before the
			// next idle.
			Thread.sleep(20);
		}
		return unityMessages(gameObject);
	}

	private void sendNetworkState(NetworkInfo.State state, boolean available) {
		// DetailedState is chosen by the same name as State, so CONNECTED, DISCONNECTED and
		// SUSPENDED each map to the detailed state of that name.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, available, state);
		// The type name is set by reflection so that the game's messages carry
		// "networkTypeName":"WIFI", as the expected strings require.
		ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
	}

	/** Network state changes reach the game; the reachability check connects to the host and port set. */
	@Test
	public void networkStateReachesTheGame() throws Exception {
		// Port 0 takes a free port, and the server listens on loopback, so the reachability check
		// can connect to it.
		try (ServerSocket server = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
			ConnectManager.setHostAndPort("127.0.0.1", server.getLocalPort());
			ConnectManager.monitorNetwork(true);

			// No GameObject named yet: nothing is sent and the error is logged.
			sendNetworkState(NetworkInfo.State.DISCONNECTED, true);
			shadowOf(activity.getMainLooper()).idle();
			assertTrue(ShadowLog.getLogsForTag("CMCallback").stream().anyMatch(log -> log.msg.equals("GameObject name not specified")));
			assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());

			ConnectManager.getCMCallback().setGameObjectName("Network");
			sendNetworkState(NetworkInfo.State.CONNECTED, true);
			String connected = "OnChangeNetworkState {\"state\":\"CONNECTED\",\"networkTypeName\":\"WIFI\"}";
			// The wait dialog is hidden before the CONNECTED state is reported, once the check has
			// reached the server.
			assertEquals(List.of("OnShowWaitDialog {\"isShow\":false}", connected), awaitMessage("Network", connected));

			sendNetworkState(NetworkInfo.State.DISCONNECTED, true);
			shadowOf(activity.getMainLooper()).idle();
			// Indexes 0 and 1 hold the two messages from the connect step, so 2 and 3 are the ones
			// from this disconnect.
			assertEquals(List.of("OnChangeNetworkState {\"state\":\"DISCONNECTED\",\"networkTypeName\":\"WIFI\"}",
					"OnShowWaitDialog {\"isShow\":true}"), unityMessages("Network").subList(2, 4));
		} finally {
			ConnectManager.monitorNetwork(false);
			ConnectManager.monitorNetwork(false);
			ConnectManager.setHostAndPort(null, 80);
		}
	}

	/** No network gives NO_NETWORK; a host that does not answer gives NO_INTERNET; without a host set, ping_domain is the host. */
	@Test
	public void unreachableHostGivesNoInternet() throws Exception {
		// With no host set, getDestHost uses the app's ping_domain resource, which is "localhost"
		// in this app.
		assertEquals("localhost", ConnectManager.getDestHost());
		// An app without ping_domain falls back to google.com.
		UnityPlayer.currentActivity = Robolectric.buildActivity(OtherPackageActivity.class).get();
		assertEquals("google.com", ConnectManager.getDestHost());
		UnityPlayer.currentActivity = activity;
		int closedPort;
		// The server is closed at once, so nothing listens on closedPort and a connection to it is
		// refused.
		try (ServerSocket server = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
			closedPort = server.getLocalPort();
		}
		ConnectManager.getCMCallback().setGameObjectName("Network");
		ConnectManager.setHostAndPort("127.0.0.1", closedPort);
		ConnectManager.monitorNetwork(true);
		try {
			// Without a network the wait dialog is hidden, so the next check is the short one (10 s).
			sendNetworkState(NetworkInfo.State.SUSPENDED, false);
			sendNetworkState(NetworkInfo.State.CONNECTED, true);
			String noInternet = "OnChangeNetworkState {\"state\":\"NO_INTERNET\",\"networkTypeName\":\"WIFI\"}";
			List<String> messages = awaitMessage("Network", noInternet);
			// The unavailable SUSPENDED state gives NO_NETWORK, then the CONNECTED state's failed
			// check gives NO_INTERNET, and these are the last two messages.
			assertEquals(List.of("OnChangeNetworkState {\"state\":\"NO_NETWORK\",\"networkTypeName\":\"WIFI\"}", noInternet),
					messages.subList(messages.size() - 2, messages.size()));
		} finally {
			ConnectManager.monitorNetwork(false);
			ConnectManager.setHostAndPort(null, 80);
		}
	}

	/**
	 * Its package name matches no resources, which sends the ping_domain lookup to its fallback.
	 */
	public static class OtherPackageActivity extends Activity {
		@Override
		public String getPackageName() {
			return "com.example.noresources";
		}
	}

	/** A check overtaken by a disconnect reports nothing; a host that never answers still gives NO_INTERNET on time. */
	@Test
	public void staleOrSilentChecksGiveTheRightState() throws Exception {
		ConnectManager.getCMCallback().setGameObjectName("Network");
		int port;
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			port = server.getLocalPort();
		}
		ConnectManager.setHostAndPort("127.0.0.1", port);
		ConnectManager.monitorNetwork(true);
		// This server never calls accept, and its backlog of 1 lets the queue fill quickly.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			sendNetworkState(NetworkInfo.State.SUSPENDED, false);
			sendNetworkState(NetworkInfo.State.CONNECTED, true);
			// The disconnect comes while the check started by CONNECTED is still running.
			sendNetworkState(NetworkInfo.State.DISCONNECTED, true);
			// Binding the first port now lets a late check succeed, so a stale CONNECTED report
			// would show up within the 3 s of idling.
			try (ServerSocket late = new ServerSocket(port, 5, InetAddress.getLoopbackAddress())) {
				long end = System.currentTimeMillis() + 3000;
				while (System.currentTimeMillis() < end) {
					shadowOf(activity.getMainLooper()).idle();
					Thread.sleep(20);
				}
			}
			List<String> messages = unityMessages("Network");
			// The last message is still the wait dialog shown on disconnect, so the overtaken
			// check reported nothing.
			assertEquals("OnShowWaitDialog {\"isShow\":true}", messages.get(messages.size() - 1));

			// The silent host's accept queue is full, so further connection attempts get no answer.
			List<Socket> queued = new ArrayList<>();
			// Connections are opened until one times out, and each one that succeeds is kept open
			// so the queue stays full.
			while (true) {
				Socket socket = new Socket();
				try {
					socket.connect(silent.getLocalSocketAddress(), 500);
					queued.add(socket);
				} catch (SocketTimeoutException e) {
					socket.close();
					break;
				}
			}
			ConnectManager.setHostAndPort("127.0.0.1", silent.getLocalPort());
			sendNetworkState(NetworkInfo.State.SUSPENDED, false);
			sendNetworkState(NetworkInfo.State.CONNECTED, true);
			String noInternet = "OnChangeNetworkState {\"state\":\"NO_INTERNET\",\"networkTypeName\":\"WIFI\"}";
			// The check against the silent host must time out and report NO_INTERNET within
			// awaitMessage's 30 s.
			messages = awaitMessage("Network", noInternet);
			assertEquals(noInternet, messages.get(messages.size() - 1));
			for (Socket socket : queued) {
				socket.close();
			}
		} finally {
			ConnectManager.monitorNetwork(false);
			ConnectManager.setHostAndPort(null, 80);
		}
	}

	/** The APK's asset bundles are copied into the cache, subfolders kept. */
	@Test
	public void assetBundlesAreUnpacked() throws Exception {
		AssetBundlesManager.getAmbCallback().setGameObjectName("Bundles");
		AssetBundlesManager.unpackBundles();
		AssetBundlesManager.showProgress();
		// A showProgress from the game's thread that reaches the UI thread only after the unpack has ended does nothing.
		AsyncTask<?, ?, ?> unpack = ReflectionHelpers.getStaticField(AssetBundlesManager.class, "unpackTask");
		unpack.get();
		// Calling from a separate thread and joining it makes this showProgress come after the
		// unpack has finished.
		Thread game = new Thread(AssetBundlesManager::showProgress);
		game.start();
		game.join();
		String path = activity.getCacheDir().getPath() + "/assetbundles/";
		String received = "OnAssetBundlesPathReceived " + new JSONObject().put("statusCode", 0).put("path", path);
		// Only one message is expected, so the late showProgress call sent nothing.
		assertEquals(List.of(received), awaitMessage("Bundles", received));
		// The APK is closed again.
		assertThrows(IllegalStateException.class, ((ZipFile) ReflectionHelpers.getField(unpack, "appZipFile"))::size);
		// The nested path shows that subfolders inside the asset bundles are kept under the cache
		// folder.
		assertEquals("UnityFS placeholder bundle: level 1\n", new String(Files.readAllBytes(new File(path, "levels/level1.unity3d").toPath())));
		assertTrue(new File(path, "common.unity3d").isFile());
	}

	/** Accounts and device ids are given only with their permission. */
	@Test
	public void accountsAndDeviceIdsNeedTheirPermissions() throws Exception {
		// Of these two accounts, only the "com.google" one is expected among the emails.
		shadowOf(AccountManager.get(activity)).addAccount(new Account("jane.doe@gmail.com", "com.google"));
		shadowOf(AccountManager.get(activity)).addAccount(new Account("jane", "com.facebook.auth.login"));
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("490154203237518");
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
		// With GET_ACCOUNTS denied, an error JSON is returned instead of a list, and the phone ids
		// are null.
		assertEquals("{\"errorMsg\":\"Missing android.permission.GET_ACCOUNTS permission\"}", GMailAccountsInfo.getAccounts());
		assertNull(MarketingIdProvider.getImei());
		assertNull(MarketingIdProvider.getImeiMD5());

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
		assertEquals("{\"emails\":[\"jane.doe@gmail.com\"]}", GMailAccountsInfo.getAccounts());
		assertEquals("490154203237518", MarketingIdProvider.getImei());
		// The expected value is a 32-digit lowercase hex digest of the IMEI set above.
		assertEquals("0eaed834a1e6f4b2bf0c024e0013dea1", MarketingIdProvider.getImeiMD5());
		// The Android id is the Settings.Secure value put before the permissions were changed.
		assertEquals("9774d56d682e549c", MarketingIdProvider.getAndroidId());
	}

	/** The install referrer broadcast is kept; memory use is reported in KB. */
	@Test
	public void referrerAndMemory() throws Exception {
		assertNull(InstallReferrerReceiver.getReferrer());
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=friends"));
		// Idling the main looper delivers the broadcast to InstallReferrerReceiver, which keeps
		// the referrer.
		shadowOf(activity.getMainLooper()).idle();
		assertEquals("utm_source=friends", InstallReferrerReceiver.getReferrer());

		JSONObject memory = new JSONObject(MemoryUseInfo.get());
		assertEquals("KB", memory.getString("unit"));
		// Both figures must be positive kilobyte counts in the JSON from MemoryUseInfo.get.
		assertTrue(memory.getInt("free") > 0 && memory.getInt("used") > 0);
	}
}

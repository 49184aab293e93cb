/*
 * Robolectric tests drive the game's Google Play services bridge through the activity and read
 * back what it did. Messages for the game are gathered from the "Unity" log tag by sent(), screens
 * started for a result are answered by answer(), and the service's own log is searched by
 * logged(). Each test builds the activity with chosen Google accounts through start or signedIn,
 * calls the service as the scripts would, and compares the message sequence. Refusals are sent at
 * once, while results arrive only after sent() runs the main looper, which fixes their order. The
 * field seen is shared state: sent() advances it, so each call returns only newer messages.
 */
package com.jalvator.google.gms;

import static com.jalvator.google.gms.GooglePlayServices.CLIENT_APPSTATE;
import static com.jalvator.google.gms.GooglePlayServices.CLIENT_GAMES;
import static com.jalvator.google.gms.GooglePlayServices.CLIENT_PLUS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.jalvator.games.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayServicesTest {

	/**
	 * Tail of a cancellation failure; callers prepend "{" or "{\"clients\":N," to complete the
	 * JSON object.
	 */
	private static final String CANCELLED = "\"success\":false,\"errorCode\":\"ERROR_USER_CANCELLED\",\"errorMsg\":\"operation cancelled by user\"}";

	private ActivityController<UnityPlayerNativeActivity> controller;
	private ShadowActivity activity;
	private GooglePlayServices gps;
	/**
	 * Count of game messages already returned by sent(); advanced on every call.
	 */
	private int seen;

	/** The game's activity with the device's Google accounts, and the service as the scripts get it. */
	private void start(Intent intent, String... accounts) {
		// Accounts are registered before the activity is built, so they already exist when setup
		// runs.
		for (String name : accounts) {
			addAccount(name);
		}
		controller = Robolectric.buildActivity(UnityPlayerNativeActivity.class, intent).setup();
		activity = shadowOf(controller.get());
		gps = ActivityObserver.getGooglePlayServices();
		((GooglePlayEventListener) gps.getEventListener()).setGameObjectName("GPS");
		// Turns on the service's logging, which logged() searches under the "GooglePlayServices"
		// tag.
		gps.setLogEnabled(true);
	}

	/**
	 * Signs in and then drains the resulting messages, so a test's first sent() holds only what
	 * the test did afterwards.
	 */
	private void signedIn(int clients, String... accounts) {
		start(null, accounts);
		gps.signIn(clients);
		sent();
	}

	private static void addAccount(String name) {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
	}

	/** The messages sent to the game since the last call, after the main looper has run. */
	private List<String> sent() {
		// Runs pending main-looper work first, so results posted there are logged before they are
		// read.
		ShadowLooper.idleMainLooper();
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			// Strips the call wrapper: "UnitySendMessage(GPS, OnConnect, )" becomes "OnConnect, ".
			messages.add(item.msg.replace("UnitySendMessage(GPS, ", "").replaceAll("\\)$", ""));
		}
		// The start index is read before seen is reassigned: with seen 3 and five messages this
		// returns items 3 and 4 and sets seen to 5. The copy detaches the result from the log
		// list.
		return new ArrayList<>(messages.subList(seen, seen = messages.size()));
	}

	private static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GooglePlayServices")) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** The screen the service started for result, answered with resultCode. */
	private String answer(int resultCode) {
		// Takes the next screen started for a result off the queue and feeds resultCode back with
		// no data.
		ShadowActivity.IntentForResult screen = activity.getNextStartedActivityForResult();
		activity.receiveResult(screen.intent, resultCode, null);
		Intent intent = screen.intent;
		// A screen started by component rather than action, like the account chooser, is named by
		// its class; the request code follows, as in "android.intent.action.SEND 6811".
		return (intent.getAction() != null ? intent.getAction() : intent.getComponent().getClassName()) + " " + screen.requestCode;
	}

	@Test
	public void signIn() {
		start(null, "Jane Doe");
		gps.signIn(CLIENT_GAMES | CLIENT_PLUS);
		gps.signIn(CLIENT_APPSTATE);
		gps.signIn(8);
		// Clients -1 with the known bits 1, 2 and 4 cleared gives -1 & ~7 = -8, the figure in its
		// error.
		gps.signIn(-1);
		// The three refusals come first because they are immediate; the first sign-in completes
		// only when sent() runs the looper.
		assertEquals(Arrays.asList(
			"OnSignIn, {\"clients\":4,\"success\":false,\"errorCode\":\"ERROR_SERVICE_IN_CONNECTING_STATE\",\"errorMsg\":\"service is currently in connecting state\"}",
			"OnSignIn, {\"clients\":8,\"success\":false,\"errorCode\":\"ERROR_UNKNOWN_CLIENTS\",\"errorMsg\":\"some unknown clients was requested for sign in, unknown clients = 8\"}",
			"OnSignIn, {\"clients\":-1,\"success\":false,\"errorCode\":\"ERROR_UNKNOWN_CLIENTS\",\"errorMsg\":\"some unknown clients was requested for sign in, unknown clients = -8\"}",
			"OnConnect, ",
			"OnSignIn, {\"clients\":3,\"success\":true}"), sent());
		// Asking again for a connected client still reports success, flagged
		// ERROR_ALREADY_SIGNED_IN.
		gps.signIn(CLIENT_PLUS);
		assertEquals(Arrays.asList("OnConnect, ",
			"OnSignIn, {\"clients\":2,\"success\":true,\"errorCode\":\"ERROR_ALREADY_SIGNED_IN\",\"errorMsg\":\"This clients: 2 already signed in\"}"), sent());
	}

	// without an account the account chooser resolves the sign-in; a call refused meanwhile leaves it alone
	@Test
	public void signInAsksForAccount() {
		// There are no accounts, so draining this sign-in starts the account chooser.
		signedIn(CLIENT_GAMES | CLIENT_PLUS);
		// Refused while the chooser is pending; the pending sign-in still reports clients 3 when
		// it is answered.
		gps.gamesSignIn();
		assertEquals("android.accounts.ChooseTypeAndAccountActivity 6801", answer(Activity.RESULT_CANCELED));
		assertEquals(Arrays.asList("OnSignIn, {\"clients\":1,\"success\":false,\"errorCode\":\"ERROR_SERVICE_IN_CONNECTING_STATE\",\"errorMsg\":\"service is currently in connecting state\"}",
			"OnSignIn, {\"clients\":3," + CANCELLED), sent());
		gps.signIn(CLIENT_PLUS);
		// This sign-in waits on a new chooser screen, so nothing reaches the game yet.
		assertEquals(Arrays.asList(), sent());
		// The account is added before answering OK, so the connection that follows has one; only
		// the waiting clients, 2, are reported.
		addAccount("Jane Doe");
		answer(Activity.RESULT_OK);
		assertEquals(Arrays.asList("OnConnect, ", "OnSignIn, {\"clients\":2,\"success\":true}"), sent());
	}

	// without a network the failure has no resolution: the game is told and a dialog says why
	@Test
	public void signInWithoutNetwork() {
		start(null, "Jane Doe");
		// No active network, so the connection attempt fails.
		shadowOf((ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		gps.signIn(CLIENT_GAMES);
		gps.signIn(8);
		// The refusal of clients 8 comes first because it is immediate; the network failure is
		// reported as UNKNOWN with the raw result code.
		assertEquals(Arrays.asList("OnSignIn, {\"clients\":8,\"success\":false,\"errorCode\":\"ERROR_UNKNOWN_CLIENTS\",\"errorMsg\":\"some unknown clients was requested for sign in, unknown clients = 8\"}",
			"OnSignIn, {\"clients\":1,\"success\":false,\"errorCode\":\"UNKNOWN\",\"errorMsg\":\"result code = 7\"}"), sent());
		// The dialog shows the failure's name as its message.
		assertEquals("NETWORK_ERROR", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	// a resolution screen that can't start is retried, and the retry's failure starts it
	@Test
	public void signInRetriesResolution() {
		start(null);
		// From here, starting the resolution screen throws.
		activity.setThrowIntentSenderException(true);
		gps.gamesSignIn();
		// Runs a single looper task, so only the first attempt meets the exception; the switch is
		// turned off before anything else runs.
		shadowOf(Looper.getMainLooper()).runOneTask();
		activity.setThrowIntentSenderException(false);
		// The failed start sends nothing to the game.
		assertEquals(Arrays.asList(), sent());
		assertEquals("android.accounts.ChooseTypeAndAccountActivity 6801", answer(Activity.RESULT_CANCELED));
		assertEquals(Arrays.asList("OnSignIn, {\"clients\":1," + CANCELLED), sent());
	}

	@Test
	public void signOut() {
		start(null, "Jane Doe");
		gps.signIn(CLIENT_GAMES | CLIENT_PLUS);
		// The connection is still pending, so signing out is refused as disconnected.
		gps.signOut(CLIENT_GAMES);
		assertEquals(Arrays.asList("OnSignOut, {\"clients\":1,\"success\":false,\"errorCode\":\"ERROR_SERVICE_IN_DISCONNECTED_STATE\",\"errorMsg\":\"mGooglePlayServices is not connected\"}",
			"OnConnect, ", "OnSignIn, {\"clients\":3,\"success\":true}"), sent());
		// Clients 9 is refused whole because bit 8 is unknown, so GAMES stays signed in for the
		// later call. CLIENT_APPSTATE was never signed in, so it counts as extra. Signing out the
		// last client ends with OnDisconnect.
		gps.signOut(CLIENT_GAMES | 8);
		gps.signOut(CLIENT_APPSTATE);
		gps.signOut(CLIENT_PLUS);
		gps.signOut(CLIENT_GAMES);
		assertEquals(Arrays.asList(
			"OnSignOut, {\"clients\":9,\"success\":false,\"errorCode\":\"ERROR_UNKNOWN_CLIENTS\",\"errorMsg\":\"can't handle unknown clients, clients = 8\"}",
			"OnSignOut, {\"clients\":4,\"success\":false,\"errorCode\":\"ERROR_EXTRA_CLIENTS\",\"errorMsg\":\"some unconnected clients was requested for sign out, extra clients = 4\"}",
			"OnSignOut, {\"clients\":2,\"success\":true}",
			"OnSignOut, {\"clients\":1,\"success\":true}",
			"OnDisconnect, "), sent());
	}

	@Test
	public void plusRevokeAccess() {
		signedIn(CLIENT_GAMES, "Jane Doe");
		// Refused because only games is signed in.
		gps.plusRevokeAccess();
		// Adding Plus drops the live games connection at once, so the revoke made right after is
		// refused as disconnected.
		gps.signIn(CLIENT_PLUS);
		gps.plusRevokeAccess();
		assertEquals(Arrays.asList(
			"OnRevokeAccess, {\"success\":false,\"errorCode\":\"ERROR_CLIENT_IS_NOT_SIGNED_IN\",\"errorMsg\":\"Plus client is not connected\"}",
			"OnDisconnect, ",
			"OnRevokeAccess, {\"success\":false,\"errorCode\":\"ERROR_SERVICE_IN_DISCONNECTED_STATE\",\"errorMsg\":\"need to be connected to google play services for revoke access\"}",
			"OnConnect, ", "OnSignIn, {\"clients\":2,\"success\":true}"), sent());
		// This revoke succeeds; the games sign-in after it reports success without
		// ERROR_ALREADY_SIGNED_IN.
		gps.plusRevokeAccess();
		gps.gamesSignIn();
		assertEquals(Arrays.asList("OnRevokeAccess, {\"success\":true}", "OnConnect, ", "OnSignIn, {\"clients\":1,\"success\":true}"), sent());
	}

	@Test
	public void plusShare() throws Exception {
		signedIn(CLIENT_PLUS, "Jane Doe");
		// The link is required; a null link is refused before any screen opens.
		gps.plusShare("Stars", "Reach the stars", "Join me", null, "https://ralneno.example/i.png", null);
		assertEquals(Arrays.asList("OnShare, {\"success\":false,\"errorCode\":\"ERROR_BAD_ARGUMENT\",\"errorMsg\":\"argument 'link' cannot be null\"}"), sent());
		String link = "https://ralneno.example/stars?lvl=7#top";
		gps.plusShare("Stars", "Reach the stars", "Join me", link, "https://ralneno.example/i.png", "{\"src\":\"mail\"}", "[\"42\"]");
		// Peeked, not taken, so answer() can still respond to this screen.
		Intent share = activity.peekNextStartedActivityForResult().intent;
		Uri url = Uri.parse(share.getStringExtra("content_url"));
		// The content URL is the link without its fragment, plus a "data" query parameter.
		assertEquals("https://ralneno.example/stars?lvl=7&data=" + Uri.encode(url.getQueryParameter("data")), url.toString());
		// The data parameter is Base64 of a JSON object with the title, description, image and
		// marketing data; slashes appear escaped as "\/".
		assertEquals("{\"name\":\"Stars\",\"description\":\"Reach the stars\",\"image\":\"https:\\/\\/ralneno.example\\/i.png\",\"marketingData\":{\"src\":\"mail\"}}",
			new String(Base64.decode(url.getQueryParameter("data"), Base64.DEFAULT)));
		// The label is PLAY and its URL is the content URL. Both deep-link extras carry the
		// original link with its fragment, and the JSON recipients ["42"] arrive as the list [42].
		assertEquals(Arrays.asList("PLAY", url.toString(), link, link, "Join me", "[42]"), Arrays.asList(share.getStringExtra("call_to_action_label"),
			share.getStringExtra("call_to_action_url"), share.getStringExtra("call_to_action_deep_link_id"), share.getStringExtra("deep_link_id"),
			share.getStringExtra(Intent.EXTRA_TEXT), "" + share.getStringArrayListExtra("recipient_ids")));
		assertEquals("android.intent.action.SEND 6811", answer(Activity.RESULT_OK));
		gps.plusShare("Stars", "Reach the stars", null, "https://ralneno.example/#/stars?lvl=7", "https://ralneno.example/i.png", null);
		// When the path sits in the fragment, the content URL keeps only scheme, host and "/"
		// before ?data=.
		assertTrue(activity.peekNextStartedActivityForResult().intent.getStringExtra("content_url").startsWith("https://ralneno.example/?data="));
		answer(Activity.RESULT_CANCELED);
		// An OK answer reports success; a cancelled one reports the user cancellation.
		assertEquals(Arrays.asList("OnShare, {\"success\":true}", "OnShare, {" + CANCELLED), sent());
		// With games alone signed in, the Plus API names no sender.
		gps.gamesSignIn();
		sent();
		gps.plusSignOut();
		assertEquals(Arrays.asList("OnSignOut, {\"clients\":2,\"success\":true}"), sent());
		// The share screen still opens with Plus signed out, and the recipients are kept.
		gps.plusShare("Stars", "Reach the stars", null, link, "https://ralneno.example/i.png", null, "[\"42\"]");
		share = activity.peekNextStartedActivityForResult().intent;
		assertEquals(Arrays.asList("[42]", null), Arrays.asList("" + share.getStringArrayListExtra("recipient_ids"), share.getStringExtra("sender_id")));
	}

	@Test
	public void plusLoadPeople() {
		// The first account becomes the player's own person; the others are loaded as friends.
		signedIn(CLIENT_PLUS, "Jane Doe", "Max", "john.roe@example.com");
		gps.plusLoadMePerson();
		gps.plusLoadFriends();
		int icon = controller.get().getApplicationInfo().icon;
		// Every person's image points at the application's icon resource, with slashes escaped.
		String image = ",\"image\":{\"url\":\"android.resource:\\/\\/com.ralneno.stars\\/" + icon + "\"}";
		// The name object splits the display name, here into given Jane and family Doe. Friends
		// carry no name object, and an email account is shown by the part before "@".
		String jane = "{\"id\":\"" + id("Jane Doe") + "\",\"displayName\":\"Jane Doe\",\"gender\":\"other\",\"objectType\":\"person\",\"circledByCount\":0,"
			+ "\"isPlusUser\":true,\"verified\":false,\"language\":\"en\"" + image + ",\"name\":{\"familyName\":\"Doe\",\"givenName\":\"Jane\"}}";
		String friends = "[{\"id\":\"" + id("Max") + "\",\"displayName\":\"Max\",\"gender\":\"other\",\"objectType\":\"person\",\"circledByCount\":0,"
			+ "\"isPlusUser\":true,\"verified\":false,\"language\":\"en\"" + image + "},{\"id\":\"" + id("john.roe@example.com") + "\",\"displayName\":\"john.roe\","
			+ "\"gender\":\"other\",\"objectType\":\"person\",\"circledByCount\":0,\"isPlusUser\":true,\"verified\":false,\"language\":\"en\"" + image + "}]";
		assertEquals(Arrays.asList("OnPersonLoad, {\"person\":" + jane + ",\"success\":true}",
			"OnFriendsLoad, {\"friends\":" + friends + ",\"success\":true}"), sent());
	}

	/**
	 * The account name's hash read as an unsigned 32-bit number, the form the ids take here; a
	 * hash of -1 becomes 4294967295.
	 */
	private static String id(String accountName) {
		return Long.toString(accountName.hashCode() & 0xffffffffL);
	}

	@Test
	public void gamesLoadPlayer() {
		signedIn(CLIENT_GAMES, "Jane Doe");
		gps.gamesLoadPlayer();
		gps.gamesLoadPlayerImage();
		int icon = controller.get().getApplicationInfo().icon;
		// HiResImageUri is the text "null", not a JSON null.
		assertEquals(Arrays.asList("OnPlayerLoad, {\"player\":{\"PlayerId\":\"" + id("Jane Doe") + "\",\"DisplayName\":\"Jane Doe\","
			+ "\"IconImageUri\":\"android.resource:\\/\\/com.ralneno.stars\\/" + icon + "\",\"HiResImageUri\":\"null\"},\"success\":true}",
			"OnPlayerImageLoad, {\"success\":true}"), sent());
		byte[] png = gps.getPlayerImage();
		// Checks the PNG signature; ISO-8859-1 maps byte 0x89 to the single char U+0089.
		assertEquals("\u0089PNG", new String(png, 0, 4, java.nio.charset.StandardCharsets.ISO_8859_1));
		assertEquals(48, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
		// A display name with a comma is kept whole.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).removeAllAccounts();
		addAccount("Doe, Jane");
		gps.gamesLoadPlayer();
		// Both the id and the display name come from the whole name, comma included.
		assertTrue(sent().get(0).startsWith("OnPlayerLoad, {\"player\":{\"PlayerId\":\"" + id("Doe, Jane") + "\",\"DisplayName\":\"Doe, Jane\","));
	}

	@Test
	public void gamesAchievements() {
		signedIn(CLIENT_GAMES, "Jane Doe");
		gps.gamesAchievementReveal("achievement_first_star", false);
		gps.gamesAchievementUnlock("achievement_first_star", true);
		gps.gamesAchievementReveal("achievement_first_star", true);
		gps.gamesAchievementIncrement("achievement_collector", 3, true);
		gps.gamesAchievementIncrement("achievement_collector", 2, false);
		// A zero increment is rejected and logged.
		gps.gamesAchievementIncrement("achievement_collector", 0, false);
		gps.gamesAchievementSetSteps("achievement_collector", 9, false);
		// The listing later shows Steps=7, so this call sets the count outright, after increments
		// of 3 and 2 and a set to 9.
		gps.gamesAchievementSetSteps("achievement_collector", 7, true);
		// An unknown id is logged as not found and never appears in the listing.
		gps.gamesAchievementUnlock("achievement_unknown", true);
		gps.gamesAchievementsList();
		gps.gamesAchievementsShow();
		// Request code 6821; a cancelled answer still reports success.
		assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS 6821", answer(Activity.RESULT_CANCELED));
		assertEquals(Arrays.asList("OnAchievementsShow, {\"success\":true}"), sent());
		assertTrue(logged("numSteps can't be less than or equal to zero"));
		assertTrue(logged("achievementId = achievement_unknown not found"));
		// Listed ids carry the "CgkI_" prefix, and revealing after the unlock leaves it unlocked.
		assertTrue(logged("achievement = Achievement{Id=CgkI_achievement_first_star, State=unlocked, Steps=0}"));
		assertTrue(logged("achievement = Achievement{Id=CgkI_achievement_collector, State=hidden, Steps=7}"));
		assertFalse(logged("achievement = Achievement{Id=achievement_unknown"));
	}

	@Test
	public void gamesLeaderboards() {
		signedIn(CLIENT_GAMES, "Jane Doe");
		gps.gamesLeaderboardScoreSubmit("leaderboard_high_score", 1200);
		// The lower score does not replace 1200 in the listing.
		gps.gamesLeaderboardScoreSubmit("leaderboard_high_score", 900);
		gps.gamesLeaderboardsList();
		gps.gamesLeaderboardsShow();
		assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS 6831", answer(Activity.RESULT_OK));
		gps.gamesLeaderboardShow("leaderboard_high_score");
		// The single-board screen names its board by the prefixed id and shares request code 6831
		// with the all-boards screen.
		assertEquals("CgkI_leaderboard_high_score", activity.peekNextStartedActivityForResult().intent.getStringExtra("leaderboard_id"));
		assertEquals("com.google.android.gms.games.SHOW_LEADERBOARD 6831", answer(Activity.RESULT_CANCELED));
		// Both answers, OK and cancelled, report success.
		assertEquals(Arrays.asList("OnLeaderboardsShow, {\"success\":true}", "OnLeaderboardsShow, {\"success\":true}"), sent());
		assertTrue(logged("leaderboard = Leaderboard{Id=CgkI_leaderboard_high_score, Score=1200}"));
	}

	@Test
	public void deepLinkIsReadOnce() {
		start(new Intent(Intent.ACTION_VIEW).putExtra("deep_link_id", "https://ralneno.example/stars#top"));
		assertEquals("https://ralneno.example/stars#top", ActivityObserver.getDeepLinkId());
		// A second read returns null: the link is handed out once.
		assertNull(ActivityObserver.getDeepLinkId());
	}

	@Test
	public void stopDisconnectsAndStartReconnects() {
		signedIn(CLIENT_GAMES | CLIENT_PLUS, "Jane Doe");
		// Already signed in, so this reports success flagged ERROR_ALREADY_SIGNED_IN.
		gps.gamesSignIn();
		// Stopping the activity disconnects.
		controller.pause().stop();
		assertEquals(Arrays.asList("OnConnect, ", "OnSignIn, {\"clients\":1,\"success\":true,\"errorCode\":\"ERROR_ALREADY_SIGNED_IN\",\"errorMsg\":\"This clients: 1 already signed in\"}",
			"OnDisconnect, "), sent());
		controller.restart();
		// Restarting reconnects without a new OnSignIn, and both requested clients are still
		// recorded.
		assertEquals(Arrays.asList("OnConnect, "), sent());
		assertTrue(gps.isConnected() && gps.gamesRequested() && gps.plusRequested());
	}
}

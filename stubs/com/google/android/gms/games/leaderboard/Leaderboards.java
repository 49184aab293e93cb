/*
 * Stand-in for Google Play games leaderboards (the game server is not rebuilt here): it keeps the
 * best (highest) score submitted to each leaderboard for the process while the client is
 * connected; the metadata load returns the leaderboards scored so far.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Leaderboards {

	private static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
	private static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
	private static final String EXTRA_LEADERBOARD_ID = "leaderboard_id";

	public interface LeaderboardMetadataResult extends Result {
		LeaderboardBuffer getLeaderboards();
	}

	private final Map<String, Leaderboard> mLeaderboards = new LinkedHashMap<String, Leaderboard>();

	/** The leaderboards screen, or null while not connected. */
	public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
		return client.isConnected() ? new Intent(ACTION_SHOW_LEADERBOARDS) : null;
	}

	/** One leaderboard's screen, or null while not connected. */
	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
		return client.isConnected() ? new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId) : null;
	}

	public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		if (!client.isConnected()) {
			return;
		}
		Leaderboard leaderboard = mLeaderboards.get(leaderboardId);
		if (leaderboard == null) {
			mLeaderboards.put(leaderboardId, new Leaderboard(leaderboardId, score));
		} else {
			leaderboard.mScore = Math.max(leaderboard.mScore, score);
		}
	}

	public PendingResult<LeaderboardMetadataResult> loadLeaderboardMetadata(GoogleApiClient client, boolean forceReload) {
		final Status status = client.getStatus();
		final LeaderboardBuffer buffer = status.isSuccess() ? new LeaderboardBuffer(new ArrayList<Leaderboard>(mLeaderboards.values())) : null;
		return new PendingResult<LeaderboardMetadataResult>(new LeaderboardMetadataResult() {
			@Override
			public Status getStatus() {
				return status;
			}

			@Override
			public LeaderboardBuffer getLeaderboards() {
				return buffer;
			}
		});
	}
}

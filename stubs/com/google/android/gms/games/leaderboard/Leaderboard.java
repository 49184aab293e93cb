/*
 * Stand-in for Google Play games (the game server is not rebuilt here): a leaderboard as the
 * stand-in keeps it, with the player's best score.
 */
package com.google.android.gms.games.leaderboard;

public class Leaderboard {

	private final String mLeaderboardId;
	long mScore;

	Leaderboard(String leaderboardId, long score) {
		mLeaderboardId = leaderboardId;
		mScore = score;
	}

	@Override
	public String toString() {
		return "Leaderboard{Id=" + mLeaderboardId + ", Score=" + mScore + "}";
	}
}

/*
 * Stand-in for Google Play games (the game server is not rebuilt here): the leaderboards a load
 * returned.
 */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public class LeaderboardBuffer extends DataBuffer<Leaderboard> {

	public LeaderboardBuffer(List<Leaderboard> leaderboards) {
		super(leaderboards);
	}
}

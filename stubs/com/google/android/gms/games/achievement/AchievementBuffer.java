/*
 * Stand-in for Google Play games (the game server is not rebuilt here): the achievements a load
 * returned.
 */
package com.google.android.gms.games.achievement;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public class AchievementBuffer extends DataBuffer<Achievement> {

	public AchievementBuffer(List<Achievement> achievements) {
		super(achievements);
	}
}

/*
 * Stand-in for Google Play games (the game server is not rebuilt here): the players a load
 * returned.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public class PlayerBuffer extends DataBuffer<Player> {

	public PlayerBuffer(List<Player> players) {
		super(players);
	}
}

/*
 * Stand-in for Google Play games players (the game server is not rebuilt here): the signed-in
 * player is the device's first Google account.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.List;

public class Players {

	public interface LoadPlayersResult extends Result {
		PlayerBuffer getPlayers();
	}

	public Player getCurrentPlayer(GoogleApiClient client) {
		Person me = Plus.PeopleApi.getCurrentPerson(client);
		return me == null ? null : new Player(me);
	}

	/** "me" or the player's id load the player; the stand-in knows no other players. */
	public PendingResult<LoadPlayersResult> loadPlayer(GoogleApiClient client, String playerId) {
		final Status status = client.getStatus();
		List<Player> players = new ArrayList<Player>();
		Player me = getCurrentPlayer(client);
		if (me != null && ("me".equals(playerId) || me.getPlayerId().equals(playerId))) {
			players.add(me);
		}
		final PlayerBuffer buffer = status.isSuccess() ? new PlayerBuffer(players) : null;
		return new PendingResult<LoadPlayersResult>(new LoadPlayersResult() {
			@Override
			public Status getStatus() {
				return status;
			}

			@Override
			public PlayerBuffer getPlayers() {
				return buffer;
			}
		});
	}
}

/*
 * Stand-in for Google Play games (the game server is not rebuilt here): the player, made from the
 * person of the device's first Google account; its only image is the icon image.
 */
package com.google.android.gms.games;

import android.net.Uri;

import com.google.android.gms.plus.model.people.Person;

public class Player {

	private final Person mPerson;

	public Player(Person person) {
		mPerson = person;
	}

	String getPlayerId() {
		return mPerson.getId();
	}

	public boolean hasHiResImage() {
		return getHiResImageUri() != null;
	}

	public Uri getHiResImageUri() {
		return null;
	}

	public boolean hasIconImage() {
		return getIconImageUri() != null;
	}

	public Uri getIconImageUri() {
		return mPerson.hasImage() ? Uri.parse(mPerson.getImage().getUrl()) : null;
	}

	/** "Player{Key=value, ...}", values as they are. */
	@Override
	public String toString() {
		return "Player{PlayerId=" + getPlayerId()
			+ ", DisplayName=" + mPerson.getDisplayName()
			+ ", IconImageUri=" + getIconImageUri()
			+ ", HiResImageUri=" + getHiResImageUri() + "}";
	}
}

/*
 * Stand-in for Google Play games (the game server is not rebuilt here): an achievement of the
 * player as the stand-in keeps it, its state and steps.
 */
package com.google.android.gms.games.achievement;

public class Achievement {

	static final int STATE_UNLOCKED = 0;
	static final int STATE_REVEALED = 1;
	static final int STATE_HIDDEN = 2;

	private static final String[] STATE_NAMES = {"unlocked", "revealed", "hidden"};

	private final String mAchievementId;
	int mState = STATE_HIDDEN;
	int mCurrentSteps = 0;

	Achievement(String achievementId) {
		mAchievementId = achievementId;
	}

	@Override
	public String toString() {
		return "Achievement{Id=" + mAchievementId + ", State=" + STATE_NAMES[mState] + ", Steps=" + mCurrentSteps + "}";
	}
}

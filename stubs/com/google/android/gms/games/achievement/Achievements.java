/*
 * Stand-in for Google Play games achievements (the game server is not rebuilt here): it keeps each
 * achievement's state and steps for the process, changes them while the client is connected, and
 * load returns them. An achievement is hidden until revealed or unlocked.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every change goes through get, which adds an entry for an id on a connected client's first use.
 * Every result is built at once from the client's status, where Play games answers later from its
 * server.
 */
public class Achievements {

	private static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

	public interface UpdateAchievementResult extends Result {
		String getAchievementId();
	}

	public interface LoadAchievementsResult extends Result {
		AchievementBuffer getAchievements();
	}

	private final Map<String, Achievement> mAchievements = new LinkedHashMap<String, Achievement>();

	/** The achievements screen, or null while not connected. */
	public Intent getAchievementsIntent(GoogleApiClient client) {
		return client.isConnected() ? new Intent(ACTION_SHOW_ACHIEVEMENTS) : null;
	}

	public void increment(GoogleApiClient client, String id, int numSteps) {
		incrementImmediate(client, id, numSteps);
	}

	public PendingResult<UpdateAchievementResult> incrementImmediate(GoogleApiClient client, String id, int numSteps) {
		Achievement achievement = get(client, id);
		if (achievement != null) {
			achievement.mCurrentSteps += numSteps;
		}
		return result(client, id);
	}

	public void setSteps(GoogleApiClient client, String id, int numSteps) {
		setStepsImmediate(client, id, numSteps);
	}

	/**
	 * Play games only raises steps to at least numSteps, but this stub assigns numSteps outright,
	 * so steps can fall. Reaching a total never unlocks an achievement here.
	 */
	public PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient client, String id, int numSteps) {
		Achievement achievement = get(client, id);
		if (achievement != null) {
			achievement.mCurrentSteps = numSteps;
		}
		return result(client, id);
	}

	public void unlock(GoogleApiClient client, String id) {
		unlockImmediate(client, id);
	}

	public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id) {
		Achievement achievement = get(client, id);
		if (achievement != null) {
			achievement.mState = Achievement.STATE_UNLOCKED;
		}
		return result(client, id);
	}

	public void reveal(GoogleApiClient client, String id) {
		revealImmediate(client, id);
	}

	/** An unlocked achievement stays unlocked. */
	public PendingResult<UpdateAchievementResult> revealImmediate(GoogleApiClient client, String id) {
		Achievement achievement = get(client, id);
		if (achievement != null) {
			achievement.mState = Math.min(achievement.mState, Achievement.STATE_REVEALED);
		}
		return result(client, id);
	}

	public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
		final Status status = client.getStatus();
		final AchievementBuffer buffer = status.isSuccess() ? new AchievementBuffer(new ArrayList<Achievement>(mAchievements.values())) : null;
		return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
			@Override
			public Status getStatus() {
				return status;
			}

			@Override
			public AchievementBuffer getAchievements() {
				return buffer;
			}
		});
	}

	/** The achievement to change, or null while not connected. */
	private Achievement get(GoogleApiClient client, String id) {
		if (!client.isConnected()) {
			return null;
		}
		Achievement achievement = mAchievements.get(id);
		if (achievement == null) {
			achievement = new Achievement(id);
			mAchievements.put(id, achievement);
		}
		return achievement;
	}

	private static PendingResult<UpdateAchievementResult> result(GoogleApiClient client, final String id) {
		final Status status = client.getStatus();
		return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult() {
			@Override
			public Status getStatus() {
				return status;
			}

			@Override
			public String getAchievementId() {
				return id;
			}
		});
	}
}

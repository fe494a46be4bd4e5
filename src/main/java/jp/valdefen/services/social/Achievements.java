/*
 * Forwards achievement calls to the GamesClient reached through GooglePlusNative.getInterface(),
 * looked up again on every call. It opens the achievements screen from the bridge activity with
 * GooglePlusNative's request code.
 */
package jp.valdefen.services.social;

import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.achievement.OnAchievementUpdatedListener;

import jp.valdefen.sukimax.UnityPlayerBridge;

/**
 * Achievements over the games client of GooglePlusNative's GameHelper.
 */
public class Achievements {

	private GamesClient client() {
		return GooglePlusNative.getInterface().getGamesClient();
	}

	public void unlockAchievement(String achievementId) {
		client().unlockAchievement(achievementId);
	}

	public void unlockAchievementImmediate(OnAchievementUpdatedListener listener, String achievementId) {
		client().unlockAchievementImmediate(listener, achievementId);
	}

	public void showAchievements() {
		// Started for a result with ACTIVITY_REQUEST_CODE, so the screen's result comes back
		// through UnityPlayerBridge.onActivityResult.
		UnityPlayerBridge.getActivity().startActivityForResult(client().getAchievementsIntent(),
				GooglePlusNative.ACTIVITY_REQUEST_CODE);
	}
}

// Stand-in for Google Play Games' listener of one achievement's update (old API shape).
package com.google.android.gms.games.achievement;

public interface OnAchievementUpdatedListener {
	void onAchievementUpdated(int statusCode, String achievementId);
}

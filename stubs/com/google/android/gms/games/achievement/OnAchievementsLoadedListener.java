// Stand-in for Google Play Games' listener of loaded achievements (old API shape).
package com.google.android.gms.games.achievement;

public interface OnAchievementsLoadedListener {
	void onAchievementsLoaded(int statusCode, AchievementBuffer buffer);
}

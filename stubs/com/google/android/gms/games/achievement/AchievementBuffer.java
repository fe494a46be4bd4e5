// Stand-in for Google Play Games' AchievementBuffer: the ids of the player's unlocked achievements.
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AchievementBuffer {

	private List<String> ids;

	public AchievementBuffer(Collection<String> ids) {
		this.ids = new ArrayList<String>(ids);
	}

	public int getCount() {
		return ids.size();
	}

	public void close() {
		ids.clear();
	}
}

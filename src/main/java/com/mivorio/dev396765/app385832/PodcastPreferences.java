package com.mivorio.dev396765.app385832;

import android.content.Context;

/**
 * The screens' playback preferences.
 */
public class PodcastPreferences {

	/**
	 * Returns how tracks are played; the app offers no other choice than streaming.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}

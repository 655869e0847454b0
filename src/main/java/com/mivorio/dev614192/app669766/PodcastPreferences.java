/*
 * Reads the episode player type that the settings screen saves under KEY_PLAYER_TYPE, falling back
 * to STREAM when nothing is stored.
 */
package com.mivorio.dev614192.app669766;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

final class PodcastPreferences {
	static final String KEY_PLAYER_TYPE = "player_type";

	/**
	 * How episodes play, as the settings screen stores it: streamed unless set otherwise.
	 */
	static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
		// A stored string that matches no PlayerType constant makes valueOf throw
		// IllegalArgumentException.
		return PlayerType.valueOf(name);
	}
}

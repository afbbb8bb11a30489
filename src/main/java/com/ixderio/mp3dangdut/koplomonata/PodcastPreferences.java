/*
 * Turns the stored player-type ordinal back into a PlayerType, defaulting to STREAM.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the player settings from the app's default shared preferences.
 */
final class PodcastPreferences {
	/**
	 * Int preference holding the PlayerType ordinal.
	 */
	static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences() {
	}

	/**
	 * Returns STREAM when nothing is stored or the stored ordinal names no PlayerType.
	 */
	static PlayerType getPlayerType(final Context context) {
		final int ordinal = PreferenceManager.getDefaultSharedPreferences(context)
				.getInt(KEY_PLAYER_TYPE, PlayerType.STREAM.ordinal());
		final PlayerType[] types = PlayerType.values();
		// An ordinal outside 0 to values().length - 1 becomes STREAM instead of throwing
		// ArrayIndexOutOfBoundsException.
		if (ordinal < 0 || ordinal >= types.length) return PlayerType.STREAM;
		return types[ordinal];
	}
}

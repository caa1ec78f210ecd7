/*
 * Reads the player type stored under "player_type", and gives STREAM when nothing is stored.
 */
package com.ixlerel.dev6716.app753457;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public final class PodcastPreferences {

	private static final String PREF_PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	/**
	 * The stored player type, STREAM when none is stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// valueOf needs the stored string to match a PlayerType constant name exactly; any other
		// string makes it throw IllegalArgumentException.
		return PlayerType.valueOf(prefs.getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}

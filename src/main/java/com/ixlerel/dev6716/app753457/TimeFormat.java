/*
 * Turns a millisecond count into the player's time label; partial seconds are dropped, so 61999
 * gives 61 seconds, printed "1:01".
 */
package com.ixlerel.dev6716.app753457;

import java.util.Locale;

/**
 * Formats a playback time for the player's time labels.
 */
public final class TimeFormat {

	private TimeFormat() {
	}

	/**
	 * Minutes and two-digit seconds, "m:ss"; the minutes are not wrapped into hours, so an hour
	 * is "60:00".
	 */
	public static String format(long milliseconds) {
		long seconds = milliseconds / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}

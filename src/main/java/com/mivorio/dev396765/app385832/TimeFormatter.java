package com.mivorio.dev396765.app385832;

import java.util.Locale;

/**
 * Formats a playback position for the time label.
 */
public class TimeFormatter {

	/**
	 * Formats a position in milliseconds as "m:ss", or as "h:mm:ss" from one hour on.
	 */
	public static String format(long millis) {
		long seconds = millis / 1000;
		long hours = seconds / 3600;
		long minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}

/*
 * Formats playback positions as clock text with US digits.
 */
package com.mivorio.dev614192.app669766;

import java.util.Locale;

final class TimeFormat {
	/**
	 * Milliseconds as m:ss, or h:mm:ss from one hour on. Example: 75,000 gives 1:15.
	 */
	static String format(int milliseconds) {
		// Negative input clamps to 0:00, and milliseconds are truncated, so 999 also gives 0:00.
		// As a second example, 3,725,000 gives 3725 s, shown as 1:02:05.
		int seconds = Math.max(milliseconds, 0) / 1000;
		int hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}

package com.tallera.android.lib.strings;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class StringCommons {

	/**
	 * Formats a Unix time in seconds as a medium date of the default locale.
	 */
	public static String formatDate(String unixSeconds) {
		// Surrounding whitespace is allowed; a non-number throws NumberFormatException. The value
		// is multiplied by 1000 because Date takes milliseconds.
		long seconds = Long.parseLong(unixSeconds.trim());
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(seconds * 1000L));
	}

	/**
	 * Formats metres as "850 m" below a kilometre and as "1.2 km" from there on.
	 */
	public static String formatDistance(float metres) {
		// The test uses the unrounded value: 999.6 gives "1000 m", while 1234 gives "1.2 km" (with
		// the locale's decimal separator).
		if (metres < 1000) {
			return Math.round(metres) + " m";
		}
		return String.format(Locale.getDefault(), "%.1f km", metres / 1000f);
	}
}

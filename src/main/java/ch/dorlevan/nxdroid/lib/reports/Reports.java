package ch.dorlevan.nxdroid.lib.reports;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers shared by the report classes.
 */
final class Reports {

	private Reports() {
	}

	/**
	 * The engine stores report timestamps as text: milliseconds, or a GMT date "yyyy-MM-dd HH:mm:ss".
	 * Gives null for null or unreadable text.
	 */
	static Long parseTimestamp(String text) {
		if (text == null) {
			return null;
		}
		try {
			return Long.valueOf(Long.parseLong(text.trim()));
		} catch (NumberFormatException e) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			try {
				return Long.valueOf(format.parse(text.trim()).getTime());
			} catch (ParseException e2) {
				return null;
			}
		}
	}
}

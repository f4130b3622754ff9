package ch.dorlevan.nxdroid.core.service.collectors;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the radio log lines of a CollectorListener, one call per line.
 */
public abstract class LogLineParser {
	/** The time at the start of a logcat line: "MM-dd HH:mm:ss.SSS". */
	private static final Pattern TIMESTAMP = Pattern.compile("^(\\d{2})-(\\d{2}) (\\d{2}):(\\d{2}):(\\d{2})\\.(\\d{3})");

	public abstract void parseLine(String line);

	/**
	 * The time a log line was written, in epoch milliseconds (the year is the current one), or
	 * null when the line does not start with a logcat timestamp.
	 */
	protected Long parseTimestamp(String line) {
		if (line == null) {
			return null;
		}
		final Matcher m = TIMESTAMP.matcher(line);
		if (!m.find()) {
			return null;
		}
		final Calendar c = Calendar.getInstance();
		c.set(Calendar.MONTH, Integer.parseInt(m.group(1)) - 1);
		c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(2)));
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(3)));
		c.set(Calendar.MINUTE, Integer.parseInt(m.group(4)));
		c.set(Calendar.SECOND, Integer.parseInt(m.group(5)));
		c.set(Calendar.MILLISECOND, Integer.parseInt(m.group(6)));
		return c.getTimeInMillis();
	}
}

package ch.dorlevan.nxdroid.core.service.collectors;

import ch.dorlevan.nxdroid.core.NxCore;

/**
 * Collects the device description (manufacturer, model, root, memory) into the buffer store once
 * per run, with values cleaned for the single-line log format.
 */
public final class LogSanitizer {
	public NxCore core;
	/** True until the first device description was collected. */
	public boolean firstRun = true;

	public LogSanitizer() {
		this.core = NxCore.getInstance();
	}

	/**
	 * Replaces line breaks with spaces, so a value stays on one log line; null stays null.
	 */
	public static String stripNewlines(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ');
	}
}

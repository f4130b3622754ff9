package ch.dorlevan.nxdroid.core.service.collectors;

import ch.dorlevan.log.Logger;

/**
 * A source of radio log lines: it hands each line to the parsers added to it, and can copy the
 * lines to a logger, between start and stop.
 */
public interface CollectorListener {
	void addListener(LogLineParser listener);

	void removeListener(LogLineParser listener);

	void setOutput(Logger logger);

	void start();

	void stop();
}

package ch.dorlevan.nxdroid.core.service.collectors;

import ch.dorlevan.nxdroid.core.NxCore;

/**
 * Collects the radio log lines. When a RIL log provider is installed on the device, its lines are
 * polled through a RilProviderConsumer (logcatReader) and handed to the parsers added to it, such
 * as the call state monitor. Without a provider, logcatReader stays null.
 */
public final class LogDataCollector {
	public CollectorListener logcatReader = null;

	public LogDataCollector() {
		final NxCore core = NxCore.getInstance();
		final String authority = core.monitorStore != null ? core.monitorStore.getProvider() : null;
		if (authority != null) {
			logcatReader = new RilProviderConsumer(authority);
			logcatReader.start();
		}
	}

	/** Stops polling the provider; the parsers stay added until clear. */
	public final synchronized void shutdown() {
		if (logcatReader != null) {
			logcatReader.stop();
		}
	}

	/** Drops the reader, so later parsers find none. */
	public final synchronized void clear() {
		logcatReader = null;
	}
}

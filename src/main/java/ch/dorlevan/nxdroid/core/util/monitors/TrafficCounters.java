package ch.dorlevan.nxdroid.core.util.monitors;

import android.net.TrafficStats;

/**
 * The device's total received and transmitted bytes since boot, as TrafficStats reports them;
 * refresh reads them again.
 */
public final class TrafficCounters {
	public long rxBytes = 0;
	public long txBytes = 0;

	public TrafficCounters() {
		refresh();
	}

	public final synchronized void refresh() {
		final long rx = TrafficStats.getTotalRxBytes();
		final long tx = TrafficStats.getTotalTxBytes();
		// UNSUPPORTED (-1) keeps the last values.
		if (rx != TrafficStats.UNSUPPORTED) {
			rxBytes = rx;
		}
		if (tx != TrafficStats.UNSUPPORTED) {
			txBytes = tx;
		}
	}
}

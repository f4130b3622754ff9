package ch.dorlevan.nxdroid.core.service.collectors;

import android.net.TrafficStats;

import ch.dorlevan.nxdroid.core.NxCore;

/**
 * Traffic side of the service bundle: on each core tick it reads the device's sent / received byte
 * counters and hands the bytes moved since the previous tick to the buffer store, so the bucket the
 * tick closes carries the traffic of its period (upload / download totals, rates and peaks).
 * Per-app traffic is read through core.coreTasks and the traffic caches.
 */
public final class TrafficCollector {
	public NxCore core;

	// Counters seen at the previous tick; -1 until the first reading.
	private long lastTxBytes = -1;
	private long lastRxBytes = -1;

	public TrafficCollector() {
		this.core = NxCore.getInstance();
	}

	/**
	 * Records the bytes sent and received during the last {@code seconds} seconds into the current
	 * bucket. The first call only takes the baseline; counters that went backwards (a reset) count
	 * as no traffic. Unsupported counters record nothing.
	 */
	public final synchronized void collect(long seconds) {
		final long tx = TrafficStats.getTotalTxBytes();
		final long rx = TrafficStats.getTotalRxBytes();
		if (tx == TrafficStats.UNSUPPORTED || rx == TrafficStats.UNSUPPORTED) {
			return;
		}
		long txDelta = lastTxBytes < 0 ? 0 : Math.max(0, tx - lastTxBytes);
		long rxDelta = lastRxBytes < 0 ? 0 : Math.max(0, rx - lastRxBytes);
		lastTxBytes = tx;
		lastRxBytes = rx;

		if (seconds <= 0 || core == null || core.bufferStore == null) {
			return;
		}
		// recordBoth(bytes, period) stores the upload side, recordDownloadBytes the received side.
		core.bufferStore.recordBoth(txDelta, seconds);
		core.bufferStore.recordDownloadBytes(rxDelta, seconds);
		core.bufferStore.setPeaks(txDelta / seconds, rxDelta / seconds);
	}

	/** Forgets the baseline, so the next collect() starts counting afresh. */
	public final synchronized void reset() {
		lastTxBytes = -1;
		lastRxBytes = -1;
	}
}

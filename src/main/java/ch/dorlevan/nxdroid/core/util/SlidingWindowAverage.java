package ch.dorlevan.nxdroid.core.util;

import ch.dorlevan.nxdroid.core.model.NetworkType;

import java.util.LinkedList;

/**
 * Average rate over the last samples of a transfer, in kbit/s. Each sample is a byte count over a
 * period in seconds; the window keeps the last WINDOW_SIZE samples. A change of radio technology
 * starts a new window, since rates of different technologies do not average well.
 */
public final class SlidingWindowAverage {
	public static final int WINDOW_SIZE = 5;

	private final LinkedList<long[]> samples = new LinkedList<long[]>();
	private NetworkType rat = null;

	/**
	 * Adds bytes transferred over periodSeconds and returns the average of the window in kbit/s,
	 * or null while the window spans no time.
	 */
	public final synchronized Integer addSample(NetworkType rat, int periodSeconds, int bytes) {
		if (rat != this.rat) {
			samples.clear();
			this.rat = rat;
		}
		samples.add(new long[] { bytes, periodSeconds });
		while (samples.size() > WINDOW_SIZE) {
			samples.removeFirst();
		}
		long totalBytes = 0;
		long totalSeconds = 0;
		for (long[] sample : samples) {
			totalBytes += sample[0];
			totalSeconds += sample[1];
		}
		if (totalSeconds <= 0) {
			return null;
		}
		return (int) (totalBytes * 8 / (totalSeconds * 1000));
	}
}

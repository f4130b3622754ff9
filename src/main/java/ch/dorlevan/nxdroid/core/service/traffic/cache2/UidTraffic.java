package ch.dorlevan.nxdroid.core.service.traffic.cache2;

import android.app.usage.NetworkStats;
import android.net.ConnectivityManager;

/**
 * Cumulative traffic of one uid, split by direction, foreground/background state and bearer
 * (cellular or wifi), as NetworkStatsManager reports it.
 */
public final class UidTraffic {
	public int uid;
	public long bytesUpForegroundCellular;
	public long bytesUpBackgroundCellular;
	public long bytesDownForegroundCellular;
	public long bytesDownBackgroundCellular;
	public long bytesUpForegroundWifi;
	public long bytesUpBackgroundWifi;
	public long bytesDownForegroundWifi;
	public long bytesDownBackgroundWifi;

	public UidTraffic() {
		this.uid = -1;
	}

	public UidTraffic(int uid) {
		this.uid = uid;
	}

	/**
	 * Takes one bucket of a NetworkStats summary; type is the network type queried
	 * (ConnectivityManager.TYPE_MOBILE or TYPE_WIFI). A bucket whose state is not foreground
	 * counts as background.
	 */
	public UidTraffic(NetworkStats.Bucket bucket, int type) {
		this.uid = bucket.getUid();
		final boolean foreground = bucket.getState() == NetworkStats.Bucket.STATE_FOREGROUND;
		final long up = bucket.getTxBytes();
		final long down = bucket.getRxBytes();
		if (type == ConnectivityManager.TYPE_WIFI) {
			if (foreground) {
				bytesUpForegroundWifi = up;
				bytesDownForegroundWifi = down;
			} else {
				bytesUpBackgroundWifi = up;
				bytesDownBackgroundWifi = down;
			}
		} else {
			if (foreground) {
				bytesUpForegroundCellular = up;
				bytesDownForegroundCellular = down;
			} else {
				bytesUpBackgroundCellular = up;
				bytesDownBackgroundCellular = down;
			}
		}
	}

	public final boolean hasTraffic() {
		return bytesUpForegroundCellular + bytesUpBackgroundCellular + bytesDownForegroundCellular + bytesDownBackgroundCellular
				+ bytesUpForegroundWifi + bytesUpBackgroundWifi + bytesDownForegroundWifi + bytesDownBackgroundWifi > 0;
	}

	/**
	 * Adds the counters of other to this one and returns this.
	 */
	public final UidTraffic accumulate(UidTraffic other) {
		bytesUpForegroundCellular += other.bytesUpForegroundCellular;
		bytesUpBackgroundCellular += other.bytesUpBackgroundCellular;
		bytesDownForegroundCellular += other.bytesDownForegroundCellular;
		bytesDownBackgroundCellular += other.bytesDownBackgroundCellular;
		bytesUpForegroundWifi += other.bytesUpForegroundWifi;
		bytesUpBackgroundWifi += other.bytesUpBackgroundWifi;
		bytesDownForegroundWifi += other.bytesDownForegroundWifi;
		bytesDownBackgroundWifi += other.bytesDownBackgroundWifi;
		return this;
	}

	public final long getMobileTotal() {
		return bytesUpForegroundCellular + bytesUpBackgroundCellular + bytesDownForegroundCellular + bytesDownBackgroundCellular;
	}

	public final long getWifiTotal() {
		return bytesUpForegroundWifi + bytesUpBackgroundWifi + bytesDownForegroundWifi + bytesDownBackgroundWifi;
	}
}

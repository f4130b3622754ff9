package ch.dorlevan.nxdroid.lib;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.model.CoreLinkState;
import ch.dorlevan.nxdroid.core.model.TrafficSummary;

import java.util.Date;
import java.util.List;

/**
 * Sums of the device's traffic, from the engine's daily traffic records.
 */
public final class UsageCounters {

	private UsageCounters() {
	}

	/** Like the full form, counting foreground and background traffic. */
	public static long getTrafficCounter(boolean roaming, Date start, Date end, Types.ConnectivityType connectivity,
			Types.NetDirection direction) {
		return getTrafficCounter(roaming, start, end, connectivity, direction, true, true);
	}

	/**
	 * The bytes of all applications between the two days (both included), at home or in roaming,
	 * on one bearer (Mobile or Wifi), in one direction (Unknown: both), counting foreground and/or
	 * background traffic. 0 before the engine runs.
	 */
	public static long getTrafficCounter(boolean roaming, Date start, Date end, Types.ConnectivityType connectivity,
			Types.NetDirection direction, boolean foreground, boolean background) {
		NxCore core = NxCore.getInstance();
		if (core == null || core.persistence == null || core.persistence.trafficRecorder == null) {
			return 0L;
		}
		List<TrafficSummary> summaries = core.persistence.trafficRecorder.loadTrafficBetween(start, end,
				roaming ? CoreLinkState.ROAMING : CoreLinkState.HOME);
		long total = 0L;
		if (summaries == null) {
			return total;
		}
		boolean wifi = connectivity == Types.ConnectivityType.Wifi;
		boolean up = direction != Types.NetDirection.Download;
		boolean down = direction != Types.NetDirection.Upload;
		for (TrafficSummary s : summaries) {
			if (foreground) {
				if (up) {
					total += wifi ? s.bytesUpForegroundWifi : s.bytesUpForegroundCellular;
				}
				if (down) {
					total += wifi ? s.bytesDownForegroundWifi : s.bytesDownForegroundCellular;
				}
			}
			if (background) {
				if (up) {
					total += wifi ? s.bytesUpBackgroundWifi : s.bytesUpBackgroundCellular;
				}
				if (down) {
					total += wifi ? s.bytesDownBackgroundWifi : s.bytesDownBackgroundCellular;
				}
			}
		}
		return total;
	}
}

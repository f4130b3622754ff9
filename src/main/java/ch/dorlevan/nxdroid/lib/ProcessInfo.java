package ch.dorlevan.nxdroid.lib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.model.CoreLinkState;
import ch.dorlevan.nxdroid.core.model.TrafficSummary;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * What one application (uid) used in a period: its traffic per radio, bearer and foreground or
 * background, its CPU, memory and disk use. Made from the engine's daily traffic records.
 */
public final class ProcessInfo {
	private final TrafficSummary summary;

	private ProcessInfo(TrafficSummary summary) {
		this.summary = summary;
	}

	/**
	 * The applications with records between the two days (both included), largest download first.
	 * Empty before the engine runs.
	 */
	public static LinkedList<ProcessInfo> getProcessInfo(Types.RoamingStatus roaming, Date start, Date end) {
		LinkedList<ProcessInfo> result = new LinkedList<ProcessInfo>();
		NxCore core = NxCore.getInstance();
		if (core == null || core.persistence == null || core.persistence.trafficRecorder == null) {
			return result;
		}
		int mode;
		if (roaming == Types.RoamingStatus.Enabled) {
			mode = CoreLinkState.ROAMING;
		} else if (roaming == Types.RoamingStatus.Disabled) {
			mode = CoreLinkState.HOME;
		} else {
			mode = CoreLinkState.ALL;
		}
		List<TrafficSummary> summaries = core.persistence.trafficRecorder.loadTrafficBetween(start, end, mode);
		if (summaries != null) {
			for (TrafficSummary summary : summaries) {
				result.add(new ProcessInfo(summary));
			}
		}
		return result;
	}

	private static long pick(long up, long down, Types.NetDirection direction) {
		if (direction == Types.NetDirection.Upload) {
			return up;
		} else if (direction == Types.NetDirection.Download) {
			return down;
		}
		// Unknown: both directions
		return up + down;
	}

	public int getUid() {
		return summary.uid;
	}

	/** The application's label, or its package name when it has none. */
	public String getName() {
		return summary.appName != null ? summary.appName : summary.packageName;
	}

	/** The application's icon at the given screen density, or null when it has none. */
	public Drawable getProcessIcon(int densityDpi) {
		if (summary.icon != null) {
			return summary.icon;
		}
		NxCore core = NxCore.getInstance();
		if (core == null || core.context == null || summary.packageName == null) {
			return null;
		}
		try {
			PackageManager pm = core.context.getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(summary.packageName, 0);
			Drawable icon = null;
			if (info.icon != 0) {
				icon = pm.getResourcesForApplication(info).getDrawableForDensity(info.icon, densityDpi, null);
			}
			return icon != null ? icon : pm.getApplicationIcon(info);
		} catch (Exception e) {
			return null;
		}
	}

	/** Mobile traffic in bytes on one radio generation, or on all of them (All). */
	public long getMobileTraffic(Types.RadioAccessTechnology rat, Types.NetDirection direction) {
		switch (rat) {
		case _2g:
			return pick(summary.twoGUp, summary.twoGDown, direction);
		case _3g:
			return pick(summary.threeGUp, summary.threeGDown, direction);
		case _4g:
			return pick(summary.fourGUp, summary.fourGDown, direction);
		case Unknown:
		case None:
			return pick(summary.unknownUp, summary.unknownDown, direction);
		default:
			return pick(summary.twoGUp + summary.threeGUp + summary.fourGUp + summary.unknownUp,
					summary.twoGDown + summary.threeGDown + summary.fourGDown + summary.unknownDown, direction);
		}
	}

	public long getForegroundMobileTraffic(Types.NetDirection direction) {
		return pick(summary.bytesUpForegroundCellular, summary.bytesDownForegroundCellular, direction);
	}

	public long getBackgroundMobileTraffic(Types.NetDirection direction) {
		return pick(summary.bytesUpBackgroundCellular, summary.bytesDownBackgroundCellular, direction);
	}

	public long getForegroundWiFiTraffic(Types.NetDirection direction) {
		return pick(summary.bytesUpForegroundWifi, summary.bytesDownForegroundWifi, direction);
	}

	public long getBackgroundWiFiTraffic(Types.NetDirection direction) {
		return pick(summary.bytesUpBackgroundWifi, summary.bytesDownBackgroundWifi, direction);
	}

	/** The mean of the CPU samples in percent, or null without samples. */
	public Float getAverageCpuUsage() {
		if (summary.cpuUsageSampleCount <= 0) {
			return null;
		}
		return (float) (summary.cpuUsageSampleSum / summary.cpuUsageSampleCount);
	}

	public long getCpuUsageTimeMillis() {
		return summary.cpuUsageMillis;
	}

	/** The mean of the memory samples in bytes, or null without samples. */
	public Long getAverageMemoryUsage() {
		if (summary.ramUsageSampleCount <= 0) {
			return null;
		}
		return summary.ramUsageSampleSum / summary.ramUsageSampleCount;
	}

	/** The disk space the application uses in bytes, or null when not known. */
	public Long getUsedDiskStorage() {
		return summary.diskSpace > 0 ? Long.valueOf(summary.diskSpace) : null;
	}

	/** Asks the system to stop the application's background processes. */
	public void killApplication() {
		NxCore core = NxCore.getInstance();
		if (core == null || core.context == null || summary.packageName == null) {
			return;
		}
		ActivityManager am = (ActivityManager) core.context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am != null) {
			am.killBackgroundProcesses(summary.packageName);
		}
	}
}

package ch.dorlevan.nxdroid.lib.reports;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.persistence.DeviceStatsDatabase;
import ch.dorlevan.nxdroid.core.persistence.entities.DeviceStats;
import ch.dorlevan.nxdroid.core.persistence.entities.HourlyDeviceStats;
import ch.dorlevan.persistence.Criterion;
import ch.dorlevan.persistence.Query;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Device statistics of a period: CPU load, battery level and the seconds spent in each radio
 * (RxLev for 2G, RSCP for 3G, RSRP for 4G) or without service.
 */
public final class DeviceStatsReport {
	private final Long timestamp;
	private final Integer cpu;
	private final Integer batteryLevel;
	private final Integer rxLevSeconds;
	private final Integer rscpSeconds;
	private final Integer rsrpSeconds;
	private final Integer noServiceSeconds;

	private DeviceStatsReport(Long timestamp, Integer cpu, Integer batteryLevel, Integer rxLevSeconds,
			Integer rscpSeconds, Integer rsrpSeconds, Integer noServiceSeconds) {
		this.timestamp = timestamp;
		this.cpu = cpu;
		this.batteryLevel = batteryLevel;
		this.rxLevSeconds = rxLevSeconds;
		this.rscpSeconds = rscpSeconds;
		this.rsrpSeconds = rsrpSeconds;
		this.noServiceSeconds = noServiceSeconds;
	}

	/**
	 * The statistics stored between the two dates (inclusive), oldest first: the hourly aggregates
	 * when aggregated is true, otherwise the plain records. Empty while the engine has no device
	 * statistics store.
	 */
	public static List<DeviceStatsReport> findFromDateToDate(Date from, Date to, boolean aggregated) {
		List<DeviceStatsReport> result = new ArrayList<DeviceStatsReport>();
		NxCore core = NxCore.getInstance();
		if (core == null || core.coreTasks == null || core.coreTasks.deviceStatsDaos == null || from == null || to == null) {
			return result;
		}
		DeviceStatsDatabase daos = core.coreTasks.deviceStatsDaos;
		Query query = new Query();
		query.ascending = true;
		if (aggregated) {
			Criterion<HourlyDeviceStats> criterion = daos.hourlyDeviceStats.newCriteria();
			query.addAndCondition(criterion.greaterOrEqual(HourlyDeviceStats.TIMESTAMP, from.getTime()));
			query.addAndCondition(criterion.lessOrEqual(HourlyDeviceStats.TIMESTAMP, to.getTime()));
			for (HourlyDeviceStats s : daos.hourlyDeviceStats.find(query)) {
				result.add(new DeviceStatsReport(s.getTimestamp(), load(s.getCpu(), s.getCpuSamples()), s.getBatteryLevel(), s.getRxLevSeconds(),
						s.getRscpSeconds(), s.getRsrpSeconds(), s.getNoServiceSeconds()));
			}
		} else {
			Criterion<DeviceStats> criterion = daos.deviceStats.newCriteria();
			query.addAndCondition(criterion.greaterOrEqual(DeviceStats.TIMESTAMP, from.getTime()));
			query.addAndCondition(criterion.lessOrEqual(DeviceStats.TIMESTAMP, to.getTime()));
			for (DeviceStats s : daos.deviceStats.find(query)) {
				result.add(new DeviceStatsReport(s.getTimestamp(), load(s.getCpu(), s.getCpuSamples()), s.getBatteryLevel(), s.getRxLevSeconds(),
						s.getRscpSeconds(), s.getRsrpSeconds(), s.getNoServiceSeconds()));
			}
		}
		return result;
	}

	/** The digester sums the CPU load of each second it rolls up: the row's load is their mean. */
	private static Integer load(Integer cpuTotal, Integer cpuSamples) {
		return cpuTotal == null || cpuSamples == null || cpuSamples == 0 ? cpuTotal : cpuTotal / cpuSamples;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public Integer getCpu() {
		return cpu;
	}

	public Integer getBatteryLevel() {
		return batteryLevel;
	}

	public Integer getRxLevSeconds() {
		return rxLevSeconds;
	}

	public Integer getRscpSeconds() {
		return rscpSeconds;
	}

	public Integer getRsrpSeconds() {
		return rsrpSeconds;
	}

	public Integer getNoServiceSeconds() {
		return noServiceSeconds;
	}
}

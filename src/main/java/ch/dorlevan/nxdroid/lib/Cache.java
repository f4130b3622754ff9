package ch.dorlevan.nxdroid.lib;

import android.app.ActivityManager;
import android.content.Context;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.b.NetworkStats2;
import ch.dorlevan.nxdroid.core.model.NetworkType;
import ch.dorlevan.nxdroid.lib.util.TypeConverter;

/**
 * A snapshot of one network stats bucket of the engine: the seconds it covers, the radio and
 * connection in use, the signal, the CPU load, the download throughput, the storage and the IMSI.
 * The values are copied when the cache is made, so the engine may reuse its bucket.
 */
public final class Cache {
	private final long secsDelta;
	private final Types.RadioAccessTechnology rat;
	private final Types.ConnectivityType connectivityType;
	private final Integer signalStrength;
	private final Integer cpuLoad;
	private final Long totalThroughputDown;
	private final Long freeStorageSpace;
	private final Long totalStorageSpace;
	private final String imsi;
	private final long timestamp;

	public Cache(NetworkStats2.Bucket bucket) {
		this.timestamp = System.currentTimeMillis();
		// The bucket's time is the number of seconds that it covers since the previous one.
		this.secsDelta = bucket.time;
		NetworkStats2.Profile profile = bucket.stable;
		this.rat = toRat(profile != null ? profile.radioTechnology : null);
		// No connection type means no connectivity: null.
		this.connectivityType = (profile != null && profile.networkType != null)
				? TypeConverter.toConnectivityType(profile.networkType) : null;
		// The bucket keeps the signal of each radio in its own field (see NetworkStats2): RxLev in
		// signal2gDbm, RSCP in signal3gDbm, the LTE dBm in lteDbm and RSRP in lteRsrp; the CPU load is
		// in cpuLoad and the bytes received in rxTotal.
		if (this.rat == Types.RadioAccessTechnology._2g) {
			this.signalStrength = bucket.signal2gDbm;
		} else if (this.rat == Types.RadioAccessTechnology._3g) {
			this.signalStrength = bucket.signal3gDbm;
		} else if (this.rat == Types.RadioAccessTechnology._4g) {
			this.signalStrength = bucket.lteDbm != null ? bucket.lteDbm : bucket.lteRsrp;
		} else {
			this.signalStrength = null;
		}
		this.cpuLoad = bucket.cpuLoad;
		this.totalThroughputDown = Long.valueOf(bucket.rxTotal * 8L / Math.max(1L, bucket.time));
		// The storage figures travel in endTime (available) and bootTime (total), see
		// EventProcessorAgent.
		this.freeStorageSpace = bucket.endTime;
		this.totalStorageSpace = bucket.bootTime;
		this.imsi = bucket.networkId;
	}

	private static Types.RadioAccessTechnology toRat(NetworkType type) {
		if (type == null) {
			return Types.RadioAccessTechnology.None;
		}
		switch (type) {
		case _2g:
			return Types.RadioAccessTechnology._2g;
		case _3g:
			return Types.RadioAccessTechnology._3g;
		case _4g:
			return Types.RadioAccessTechnology._4g;
		case None:
			return Types.RadioAccessTechnology.None;
		default:
			return Types.RadioAccessTechnology.Unknown;
		}
	}

	/** The seconds since the previous cache. */
	public long getSecsDelta() {
		return secsDelta;
	}

	/** The radio generation in use; None without a mobile radio. */
	public Types.RadioAccessTechnology getRat() {
		return rat;
	}

	/** The connection in use, or null without connectivity. */
	public Types.ConnectivityType getConnectivityType() {
		return connectivityType;
	}

	/** The signal strength (dBm) of the radio in use, or null without a mobile radio. */
	public Integer getSignalStrength() {
		return signalStrength;
	}

	/** The CPU load in percent, or null when not measured. */
	public Integer getCpuLoad() {
		return cpuLoad;
	}

	/** The download throughput of the device in bits per second. */
	public Long getTotalThroughputDown() {
		return totalThroughputDown;
	}

	public Long getFreeStorageSpace() {
		return freeStorageSpace;
	}

	public Long getTotalStorageSpace() {
		return totalStorageSpace;
	}

	/** The total memory of the device in bytes, or null when it cannot be read. */
	public Long getDeviceMemory() {
		NxCore core = NxCore.getInstance();
		if (core == null || core.context == null) {
			return null;
		}
		ActivityManager am = (ActivityManager) core.context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return null;
		}
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		return info.totalMem;
	}

	public String getImsi() {
		return imsi;
	}

	/** When the cache was made (wall clock, milliseconds). */
	public long getTimestamp() {
		return timestamp;
	}
}

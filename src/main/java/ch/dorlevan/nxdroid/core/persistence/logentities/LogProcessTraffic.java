package ch.dorlevan.nxdroid.core.persistence.logentities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * The traffic and resource use of one app (uid, or -1 for all apps) at a second of a session.
 */
public class LogProcessTraffic extends Entity {

	@Column(primaryKey = true, name = "key", type = Column.Type.String)
	public static final Object KEY = new Object();

	@Column(name = "session_id", type = Column.Type.Integer)
	public static final Object SESSION_ID = new Object();

	@Column(name = "secs_elapsed", type = Column.Type.Integer)
	public static final Object SECS_ELAPSED = new Object();

	@Column(name = "uid", type = Column.Type.Integer)
	public static final Object UID = new Object();

	@Column(name = "package_name", type = Column.Type.String)
	public static final Object PACKAGE_NAME = new Object();

	@Column(name = "secs_foreground_wifi", type = Column.Type.Integer)
	public static final Object SECS_FOREGROUND_WIFI = new Object();

	@Column(name = "secs_foreground_cellular", type = Column.Type.Integer)
	public static final Object SECS_FOREGROUND_CELLULAR = new Object();

	@Column(name = "t2g_up", type = Column.Type.Long)
	public static final Object T2G_UP = new Object();

	@Column(name = "t2g_down", type = Column.Type.Long)
	public static final Object T2G_DOWN = new Object();

	@Column(name = "t3g_up", type = Column.Type.Long)
	public static final Object T3G_UP = new Object();

	@Column(name = "t3g_down", type = Column.Type.Long)
	public static final Object T3G_DOWN = new Object();

	@Column(name = "t4g_up", type = Column.Type.Long)
	public static final Object T4G_UP = new Object();

	@Column(name = "t4g_down", type = Column.Type.Long)
	public static final Object T4G_DOWN = new Object();

	@Column(name = "wifi_up", type = Column.Type.Long)
	public static final Object WIFI_UP = new Object();

	@Column(name = "wifi_down", type = Column.Type.Long)
	public static final Object WIFI_DOWN = new Object();

	@Column(name = "unknown_up", type = Column.Type.Long)
	public static final Object UNKNOWN_UP = new Object();

	@Column(name = "unknown_down", type = Column.Type.Long)
	public static final Object UNKNOWN_DOWN = new Object();

	@Column(name = "bytes_up_foreground_wifi", type = Column.Type.Long)
	public static final Object BYTES_UP_FOREGROUND_WIFI = new Object();

	@Column(name = "bytes_down_foreground_wifi", type = Column.Type.Long)
	public static final Object BYTES_DOWN_FOREGROUND_WIFI = new Object();

	@Column(name = "bytes_up_background_wifi", type = Column.Type.Long)
	public static final Object BYTES_UP_BACKGROUND_WIFI = new Object();

	@Column(name = "bytes_down_background_wifi", type = Column.Type.Long)
	public static final Object BYTES_DOWN_BACKGROUND_WIFI = new Object();

	@Column(name = "bytes_up_foreground_cellular", type = Column.Type.Long)
	public static final Object BYTES_UP_FOREGROUND_CELLULAR = new Object();

	@Column(name = "bytes_down_foreground_cellular", type = Column.Type.Long)
	public static final Object BYTES_DOWN_FOREGROUND_CELLULAR = new Object();

	@Column(name = "bytes_up_background_cellular", type = Column.Type.Long)
	public static final Object BYTES_UP_BACKGROUND_CELLULAR = new Object();

	@Column(name = "bytes_down_background_cellular", type = Column.Type.Long)
	public static final Object BYTES_DOWN_BACKGROUND_CELLULAR = new Object();

	@Column(name = "cpu_usage_millis", type = Column.Type.Long)
	public static final Object CPU_USAGE_MILLIS = new Object();

	@Column(name = "cpu_usage_peak", type = Column.Type.Double)
	public static final Object CPU_USAGE_PEAK = new Object();

	@Column(name = "cpu_usage_sample_count", type = Column.Type.Long)
	public static final Object CPU_USAGE_SAMPLE_COUNT = new Object();

	@Column(name = "cpu_usage_sample_sum", type = Column.Type.Double)
	public static final Object CPU_USAGE_SAMPLE_SUM = new Object();

	@Column(name = "ram_usage_sample_count", type = Column.Type.Long)
	public static final Object RAM_USAGE_SAMPLE_COUNT = new Object();

	@Column(name = "ram_usage_sample_sum", type = Column.Type.Long)
	public static final Object RAM_USAGE_SAMPLE_SUM = new Object();

	@Column(name = "disk_space", type = Column.Type.Long)
	public static final Object DISK_SPACE = new Object();

	public String getKey() {
		return (String) this.get(KEY);
	}

	public void setKey(String value) {
		this.set(KEY, value);
	}

	public Integer getSessionId() {
		return (Integer) this.get(SESSION_ID);
	}

	public void setSessionId(Integer value) {
		this.set(SESSION_ID, value);
	}

	public Integer getSecsElapsed() {
		return (Integer) this.get(SECS_ELAPSED);
	}

	public void setSecsElapsed(Integer value) {
		this.set(SECS_ELAPSED, value);
	}

	public Integer getUid() {
		return (Integer) this.get(UID);
	}

	public void setUid(Integer value) {
		this.set(UID, value);
	}

	public String getPackageName() {
		return (String) this.get(PACKAGE_NAME);
	}

	public void setPackageName(String value) {
		this.set(PACKAGE_NAME, value);
	}

	public Integer getSecsForegroundWifi() {
		return (Integer) this.get(SECS_FOREGROUND_WIFI);
	}

	public void setSecsForegroundWifi(Integer value) {
		this.set(SECS_FOREGROUND_WIFI, value);
	}

	public Integer getSecsForegroundCellular() {
		return (Integer) this.get(SECS_FOREGROUND_CELLULAR);
	}

	public void setSecsForegroundCellular(Integer value) {
		this.set(SECS_FOREGROUND_CELLULAR, value);
	}

	public Long get2gUp() {
		return (Long) this.get(T2G_UP);
	}

	public void set2gUp(Long value) {
		this.set(T2G_UP, value);
	}

	public void set2gUp(long value) {
		this.set(T2G_UP, Long.valueOf(value));
	}

	public Long get2gDown() {
		return (Long) this.get(T2G_DOWN);
	}

	public void set2gDown(Long value) {
		this.set(T2G_DOWN, value);
	}

	public void set2gDown(long value) {
		this.set(T2G_DOWN, Long.valueOf(value));
	}

	public Long get3gUp() {
		return (Long) this.get(T3G_UP);
	}

	public void set3gUp(Long value) {
		this.set(T3G_UP, value);
	}

	public void set3gUp(long value) {
		this.set(T3G_UP, Long.valueOf(value));
	}

	public Long get3gDown() {
		return (Long) this.get(T3G_DOWN);
	}

	public void set3gDown(Long value) {
		this.set(T3G_DOWN, value);
	}

	public void set3gDown(long value) {
		this.set(T3G_DOWN, Long.valueOf(value));
	}

	public Long get4gUp() {
		return (Long) this.get(T4G_UP);
	}

	public void set4gUp(Long value) {
		this.set(T4G_UP, value);
	}

	public void set4gUp(long value) {
		this.set(T4G_UP, Long.valueOf(value));
	}

	public Long get4gDown() {
		return (Long) this.get(T4G_DOWN);
	}

	public void set4gDown(Long value) {
		this.set(T4G_DOWN, value);
	}

	public void set4gDown(long value) {
		this.set(T4G_DOWN, Long.valueOf(value));
	}

	public Long getWifiUp() {
		return (Long) this.get(WIFI_UP);
	}

	public void setWifiUp(Long value) {
		this.set(WIFI_UP, value);
	}

	public void setWifiUp(long value) {
		this.set(WIFI_UP, Long.valueOf(value));
	}

	public Long getWifiDown() {
		return (Long) this.get(WIFI_DOWN);
	}

	public void setWifiDown(Long value) {
		this.set(WIFI_DOWN, value);
	}

	public void setWifiDown(long value) {
		this.set(WIFI_DOWN, Long.valueOf(value));
	}

	public Long getUnknownUp() {
		return (Long) this.get(UNKNOWN_UP);
	}

	public void setUnknownUp(Long value) {
		this.set(UNKNOWN_UP, value);
	}

	public void setUnknownUp(long value) {
		this.set(UNKNOWN_UP, Long.valueOf(value));
	}

	public Long getUnknownDown() {
		return (Long) this.get(UNKNOWN_DOWN);
	}

	public void setUnknownDown(Long value) {
		this.set(UNKNOWN_DOWN, value);
	}

	public void setUnknownDown(long value) {
		this.set(UNKNOWN_DOWN, Long.valueOf(value));
	}

	public Long getBytesUpForegroundWifi() {
		return (Long) this.get(BYTES_UP_FOREGROUND_WIFI);
	}

	public void setByteUpForegroundWifi(Long value) {
		this.set(BYTES_UP_FOREGROUND_WIFI, value);
	}

	public void setByteUpForegroundWifi(long value) {
		this.set(BYTES_UP_FOREGROUND_WIFI, Long.valueOf(value));
	}

	public Long getBytesDownForegroundWifi() {
		return (Long) this.get(BYTES_DOWN_FOREGROUND_WIFI);
	}

	public void setBytesDownForegroundWifi(Long value) {
		this.set(BYTES_DOWN_FOREGROUND_WIFI, value);
	}

	public void setBytesDownForegroundWifi(long value) {
		this.set(BYTES_DOWN_FOREGROUND_WIFI, Long.valueOf(value));
	}

	public Long getBytesUpBackgroundWifi() {
		return (Long) this.get(BYTES_UP_BACKGROUND_WIFI);
	}

	public void setByteUpBackgroundWifi(Long value) {
		this.set(BYTES_UP_BACKGROUND_WIFI, value);
	}

	public void setByteUpBackgroundWifi(long value) {
		this.set(BYTES_UP_BACKGROUND_WIFI, Long.valueOf(value));
	}

	public Long getBytesDownBackgroundWifi() {
		return (Long) this.get(BYTES_DOWN_BACKGROUND_WIFI);
	}

	public void setBytesDownBackgroundWifi(Long value) {
		this.set(BYTES_DOWN_BACKGROUND_WIFI, value);
	}

	public void setBytesDownBackgroundWifi(long value) {
		this.set(BYTES_DOWN_BACKGROUND_WIFI, Long.valueOf(value));
	}

	public Long getBytesUpForegroundCellular() {
		return (Long) this.get(BYTES_UP_FOREGROUND_CELLULAR);
	}

	public void setByteUpForegroundCellular(Long value) {
		this.set(BYTES_UP_FOREGROUND_CELLULAR, value);
	}

	public void setByteUpForegroundCellular(long value) {
		this.set(BYTES_UP_FOREGROUND_CELLULAR, Long.valueOf(value));
	}

	public Long getBytesDownForegroundCellular() {
		return (Long) this.get(BYTES_DOWN_FOREGROUND_CELLULAR);
	}

	public void setBytesDownForegroundCellular(Long value) {
		this.set(BYTES_DOWN_FOREGROUND_CELLULAR, value);
	}

	public void setBytesDownForegroundCellular(long value) {
		this.set(BYTES_DOWN_FOREGROUND_CELLULAR, Long.valueOf(value));
	}

	public Long getBytesUpBackgroundCellular() {
		return (Long) this.get(BYTES_UP_BACKGROUND_CELLULAR);
	}

	public void setByteUpBackgroundCellular(Long value) {
		this.set(BYTES_UP_BACKGROUND_CELLULAR, value);
	}

	public void setByteUpBackgroundCellular(long value) {
		this.set(BYTES_UP_BACKGROUND_CELLULAR, Long.valueOf(value));
	}

	public Long getBytesDownBackgroundCellular() {
		return (Long) this.get(BYTES_DOWN_BACKGROUND_CELLULAR);
	}

	public void setBytesDownBackgroundCellular(Long value) {
		this.set(BYTES_DOWN_BACKGROUND_CELLULAR, value);
	}

	public void setBytesDownBackgroundCellular(long value) {
		this.set(BYTES_DOWN_BACKGROUND_CELLULAR, Long.valueOf(value));
	}

	public Long getCpuUsageMillis() {
		return (Long) this.get(CPU_USAGE_MILLIS);
	}

	public void setCpuUsageMillis(Long value) {
		this.set(CPU_USAGE_MILLIS, value);
	}

	public void setCpuUsageMillis(long value) {
		this.set(CPU_USAGE_MILLIS, Long.valueOf(value));
	}

	public Double getCpuUsagePeak() {
		return (Double) this.get(CPU_USAGE_PEAK);
	}

	public void setCpuUsagePeak(Double value) {
		this.set(CPU_USAGE_PEAK, value);
	}

	public void setCpuUsagePeak(double value) {
		this.set(CPU_USAGE_PEAK, Double.valueOf(value));
	}

	public Long getCpuUsageSampleCount() {
		return (Long) this.get(CPU_USAGE_SAMPLE_COUNT);
	}

	public void setCpuUsageSampleCount(Long value) {
		this.set(CPU_USAGE_SAMPLE_COUNT, value);
	}

	public void setCpuUsageSampleCount(long value) {
		this.set(CPU_USAGE_SAMPLE_COUNT, Long.valueOf(value));
	}

	public Double getCpuUsageSampleSum() {
		return (Double) this.get(CPU_USAGE_SAMPLE_SUM);
	}

	public void setCpuUsageSampleSum(Double value) {
		this.set(CPU_USAGE_SAMPLE_SUM, value);
	}

	public void setCpuUsageSampleSum(double value) {
		this.set(CPU_USAGE_SAMPLE_SUM, Double.valueOf(value));
	}

	public Long getRamUsageSampleCount() {
		return (Long) this.get(RAM_USAGE_SAMPLE_COUNT);
	}

	public void setRamUsageSampleCount(Long value) {
		this.set(RAM_USAGE_SAMPLE_COUNT, value);
	}

	public void setRamUsageSampleCount(long value) {
		this.set(RAM_USAGE_SAMPLE_COUNT, Long.valueOf(value));
	}

	public Long getRamUsageSampleSum() {
		return (Long) this.get(RAM_USAGE_SAMPLE_SUM);
	}

	public void setRamUsageSampleSum(Long value) {
		this.set(RAM_USAGE_SAMPLE_SUM, value);
	}

	public void setRamUsageSampleSum(long value) {
		this.set(RAM_USAGE_SAMPLE_SUM, Long.valueOf(value));
	}

	public Long getDiskSpace() {
		return (Long) this.get(DISK_SPACE);
	}

	public void setDiskSpace(Long value) {
		this.set(DISK_SPACE, value);
	}

	public void setDiskSpace(long value) {
		this.set(DISK_SPACE, Long.valueOf(value));
	}

	/**
	 * The key joins second, session and uid, so one row is kept per app and second.
	 */
	public void setKey(Integer secsElapsed, Integer sessionId, Integer uid) {
		setKey(secsElapsed + "." + sessionId + "." + uid);
		setSecsElapsed(secsElapsed);
		setSessionId(sessionId);
		setUid(uid);
	}

}

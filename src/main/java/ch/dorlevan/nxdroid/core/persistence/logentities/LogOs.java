/*
 * Holds one row of device and operating system details for a session. Each private static Object
 * is a column key whose @Column annotation gives the name and type, and the public getters and
 * setters read and write it through the inherited get and set. Values pass through unchanged apart
 * from a cast on read, with no conversions or checks across fields.
 */
package ch.dorlevan.nxdroid.core.persistence.logentities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class LogOs extends Entity {

	/**
	 * The only primary-key column, so rows are identified by session alone, with no secs_elapsed
	 * part.
	 */
	@Column(primaryKey = true, name = "session_id", type = Column.Type.Integer)
	private static final Object SESSION_ID = new Object();

	@Column(name = "name", type = Column.Type.String)
	private static final Object NAME = new Object();

	@Column(name = "version", type = Column.Type.String)
	private static final Object VERSION = new Object();

	@Column(name = "kernel_version", type = Column.Type.String)
	private static final Object KERNEL_VERSION = new Object();

	@Column(name = "build_number", type = Column.Type.String)
	private static final Object BUILD_NUMBER = new Object();

	@Column(name = "default_web_browser", type = Column.Type.String)
	private static final Object DEFAULT_WEB_BROWSER = new Object();

	/**
	 * Read back as a boxed Boolean, so a null value unboxed to boolean by a caller throws
	 * NullPointerException.
	 */
	@Column(name = "tcp_window_scaling_enabled", type = Column.Type.Boolean)
	private static final Object TCP_WINDOW_SCALING_ENABLED = new Object();

	@Column(name = "tcp_max_window_size", type = Column.Type.Integer)
	private static final Object TCP_MAX_WINDOW_SIZE = new Object();

	@Column(name = "mtu", type = Column.Type.Integer)
	private static final Object MTU = new Object();

	@Column(name = "ac_power", type = Column.Type.Integer)
	private static final Object AC_POWER = new Object();

	@Column(name = "battery_level", type = Column.Type.Integer)
	private static final Object BATTERY_LEVEL = new Object();

	/**
	 * Storage sizes use Long columns, and getFreeIntStorage and getTotalIntStorage cast to Long,
	 * so an Integer stored here throws ClassCastException on read.
	 */
	@Column(name = "free_int_storage", type = Column.Type.Long)
	private static final Object FREE_INT_STORAGE = new Object();

	@Column(name = "total_int_storage", type = Column.Type.Long)
	private static final Object TOTAL_INT_STORAGE = new Object();

	/**
	 * Each getter casts to the type named in its column's annotation, so changing a column type
	 * means changing both the annotation and the cast.
	 */
	public Integer getAcPower() {
		return (Integer) get(AC_POWER);
	}

	public Integer getBatteryLevel() {
		return (Integer) get(BATTERY_LEVEL);
	}

	public String getBuildNumber() {
		return (String) get(BUILD_NUMBER);
	}

	public String getDefaultWebBrowser() {
		return (String) get(DEFAULT_WEB_BROWSER);
	}

	public Long getFreeIntStorage() {
		return (Long) get(FREE_INT_STORAGE);
	}

	public String getKernelVersion() {
		return (String) get(KERNEL_VERSION);
	}

	public Integer getMtu() {
		return (Integer) get(MTU);
	}

	public String getName() {
		return (String) get(NAME);
	}

	public Integer getSessionId() {
		return (Integer) get(SESSION_ID);
	}

	public Integer getTcpMaxWindowSize() {
		return (Integer) get(TCP_MAX_WINDOW_SIZE);
	}

	public Boolean getTcpWindowScalingEnabled() {
		return (Boolean) get(TCP_WINDOW_SCALING_ENABLED);
	}

	public Long getTotalIntStorage() {
		return (Long) get(TOTAL_INT_STORAGE);
	}

	public String getVersion() {
		return (String) get(VERSION);
	}

	public void setAcPower(Integer acPower) {
		set(AC_POWER, acPower);
	}

	public void setBatteryLevel(Integer batteryLevel) {
		set(BATTERY_LEVEL, batteryLevel);
	}

	public void setBuildNumber(String buildNumber) {
		set(BUILD_NUMBER, buildNumber);
	}

	public void setDefaultWebBrowser(String defaultWebBrowser) {
		set(DEFAULT_WEB_BROWSER, defaultWebBrowser);
	}

	public void setFreeIntStorage(Long freeIntStorage) {
		set(FREE_INT_STORAGE, freeIntStorage);
	}

	public void setKernelVersion(String kernelVersion) {
		set(KERNEL_VERSION, kernelVersion);
	}

	public void setMtu(Integer mtu) {
		set(MTU, mtu);
	}

	public void setName(String name) {
		set(NAME, name);
	}

	public void setSessionId(Integer sessionId) {
		set(SESSION_ID, sessionId);
	}

	public void setTcpMaxWindowSize(Integer tcpMaxWindowSize) {
		set(TCP_MAX_WINDOW_SIZE, tcpMaxWindowSize);
	}

	public void setTcpWindowScalingEnabled(Boolean tcpWindowScalingEnabled) {
		set(TCP_WINDOW_SCALING_ENABLED, tcpWindowScalingEnabled);
	}

	public void setTotalIntStorage(Long totalIntStorage) {
		set(TOTAL_INT_STORAGE, totalIntStorage);
	}

	public void setVersion(String version) {
		set(VERSION, version);
	}

}

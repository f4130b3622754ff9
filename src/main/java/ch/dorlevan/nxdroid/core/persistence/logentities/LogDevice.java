package ch.dorlevan.nxdroid.core.persistence.logentities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * The device a session ran on.
 */
public class LogDevice extends Entity {

	@Column(primaryKey = true, name = "session_id", type = Column.Type.Integer)
	public static final Object SESSION_ID = new Object();

	@Column(name = "manufacturer", type = Column.Type.String)
	public static final Object MANUFACTURER = new Object();

	@Column(name = "model", type = Column.Type.String)
	public static final Object MODEL = new Object();

	@Column(name = "hardware_version", type = Column.Type.String)
	public static final Object HARDWARE_VERSION = new Object();

	@Column(name = "firmware_version", type = Column.Type.String)
	public static final Object FIRMWARE_VERSION = new Object();

	@Column(name = "driver_version", type = Column.Type.String)
	public static final Object DRIVER_VERSION = new Object();

	@Column(name = "rooted", type = Column.Type.Boolean)
	public static final Object ROOTED = new Object();

	@Column(name = "total_ram", type = Column.Type.Long)
	public static final Object TOTAL_RAM = new Object();

	public Integer getSessionId() {
		return (Integer) this.get(SESSION_ID);
	}

	public void setSessionId(Integer value) {
		this.set(SESSION_ID, value);
	}

	public String getManufacturer() {
		return (String) this.get(MANUFACTURER);
	}

	public void setManufacturer(String value) {
		this.set(MANUFACTURER, value);
	}

	public String getModel() {
		return (String) this.get(MODEL);
	}

	public void setModel(String value) {
		this.set(MODEL, value);
	}

	public String getHardwareVersion() {
		return (String) this.get(HARDWARE_VERSION);
	}

	public void setHardwareVersion(String value) {
		this.set(HARDWARE_VERSION, value);
	}

	public String getFirmwareVersion() {
		return (String) this.get(FIRMWARE_VERSION);
	}

	public void setFirmwareVersion(String value) {
		this.set(FIRMWARE_VERSION, value);
	}

	public String getDriverVersion() {
		return (String) this.get(DRIVER_VERSION);
	}

	public void setDriverVersion(String value) {
		this.set(DRIVER_VERSION, value);
	}

	public Boolean getRooted() {
		return (Boolean) this.get(ROOTED);
	}

	public void setRooted(Boolean value) {
		this.set(ROOTED, value);
	}

	public Long getTotalRam() {
		return (Long) this.get(TOTAL_RAM);
	}

	public void setTotalRam(Long value) {
		this.set(TOTAL_RAM, value);
	}

	public void setTotalRam(long value) {
		this.set(TOTAL_RAM, Long.valueOf(value));
	}

}

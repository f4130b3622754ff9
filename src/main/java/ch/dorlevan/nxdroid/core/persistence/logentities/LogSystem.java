package ch.dorlevan.nxdroid.core.persistence.logentities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Per second of a session: CPU load, RAM use, foreground process, power and battery.
 */
public class LogSystem extends Entity {

	@Column(primaryKey = true, name = "session_id", type = Column.Type.Integer)
	public static final Object SESSION_ID = new Object();

	@Column(primaryKey = true, name = "secs_elapsed", type = Column.Type.Integer)
	public static final Object SECS_ELAPSED = new Object();

	@Column(name = "secs_delta", type = Column.Type.Integer)
	public static final Object SECS_DELTA = new Object();

	@Column(name = "cpu_load", type = Column.Type.Integer)
	public static final Object CPU_LOAD = new Object();

	@Column(name = "ram_usage", type = Column.Type.Integer)
	public static final Object RAM_USAGE = new Object();

	@Column(name = "foreground_process", type = Column.Type.String)
	public static final Object FOREGROUND_PROCESS = new Object();

	@Column(name = "ac_power", type = Column.Type.Integer)
	public static final Object AC_POWER = new Object();

	@Column(name = "battery_level", type = Column.Type.Integer)
	public static final Object BATTERY_LEVEL = new Object();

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

	public Integer getSecsDelta() {
		return (Integer) this.get(SECS_DELTA);
	}

	public void setSecsDelta(Integer value) {
		this.set(SECS_DELTA, value);
	}

	public Integer getCpuLoad() {
		return (Integer) this.get(CPU_LOAD);
	}

	public void setCpuLoad(Integer value) {
		this.set(CPU_LOAD, value);
	}

	public Integer getRamUsage() {
		return (Integer) this.get(RAM_USAGE);
	}

	public void setRamUsage(Integer value) {
		this.set(RAM_USAGE, value);
	}

	public String getForegroundProcess() {
		return (String) this.get(FOREGROUND_PROCESS);
	}

	public void setForegroundProcess(String value) {
		this.set(FOREGROUND_PROCESS, value);
	}

	public Integer getAcPower() {
		return (Integer) this.get(AC_POWER);
	}

	public void setAcPower(Integer value) {
		this.set(AC_POWER, value);
	}

	public Integer getBatteryLevel() {
		return (Integer) this.get(BATTERY_LEVEL);
	}

	public void setBatteryLevel(Integer value) {
		this.set(BATTERY_LEVEL, value);
	}

}

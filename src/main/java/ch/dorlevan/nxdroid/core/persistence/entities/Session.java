package ch.dorlevan.nxdroid.core.persistence.entities;

import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.nxdroid.core.model.License2;
import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * A log session of one install: its trigger, licence and status, the parts it is split in and what is known about the app version it ran with.
 */
public class Session extends Entity {

	@Column(primaryKey = true, name = "install_id", type = Column.Type.String)
	public static final Object INSTALL_ID = new Object();

	@Column(primaryKey = true, name = "session_id", type = Column.Type.Integer)
	public static final Object SESSION_ID = new Object();

	@Column(name = "status", type = Column.Type.Integer)
	public static final Object STATUS = new Object();

	@Column(name = "session_trigger", type = Column.Type.Integer)
	public static final Object SESSION_TRIGGER = new Object();

	@Column(name = "license", type = Column.Type.Integer)
	public static final Object LICENSE = new Object();

	@Column(name = "invalidated", type = Column.Type.Boolean)
	public static final Object INVALIDATED = new Object();

	@Column(name = "tries", type = Column.Type.Integer)
	public static final Object TRIES = new Object();

	@Column(name = "db_id", type = Column.Type.Integer)
	public static final Object DB_ID = new Object();

	@Column(name = "part_count", type = Column.Type.Integer)
	public static final Object PART_COUNT = new Object();

	@Column(name = "only_call_task", type = Column.Type.Boolean)
	public static final Object ONLY_CALL_TASK = new Object();

	@Column(name = "power_on_detected", type = Column.Type.Boolean)
	public static final Object POWER_ON_DETECTED = new Object();

	@Column(name = "nx_droid_version", type = Column.Type.String)
	public static final Object NX_DROID_VERSION = new Object();

	@Column(name = "daily_timestamp", type = Column.Type.String)
	public static final Object DAILY_TIMESTAMP = new Object();

	@Column(name = "user_profile", type = Column.Type.String)
	public static final Object USER_PROFILE = new Object();

	@Column(name = "data_technologies", type = Column.Type.Integer)
	public static final Object DATA_TECHNOLOGIES = new Object();

	@Column(name = "last_time_flushed", type = Column.Type.Long)
	public static final Object LAST_TIME_FLUSHED = new Object();

	@Column(name = "update_version_detected", type = Column.Type.Boolean)
	public static final Object UPDATE_VERSION_DETECTED = new Object();

	@Column(name = "old_version", type = Column.Type.String)
	public static final Object OLD_VERSION = new Object();

	@Column(name = "new_version", type = Column.Type.String)
	public static final Object NEW_VERSION = new Object();

	public String getInstallId() {
		return (String) this.get(INSTALL_ID);
	}

	public void setInstallId(String value) {
		this.set(INSTALL_ID, value);
	}

	public Integer getSessionId() {
		return (Integer) this.get(SESSION_ID);
	}

	public void setSessionId(Integer value) {
		this.set(SESSION_ID, value);
	}

	public Status getStatus() {
		Integer code = (Integer) this.get(STATUS);
		return code != null ? Status.fromCode(code) : null;
	}

	public void setStatus(Status value) {
		this.set(STATUS, value != null ? Integer.valueOf(Status.toCode(value)) : null);
	}

	public JobTrigger getSessionTrigger() {
		Integer code = (Integer) this.get(SESSION_TRIGGER);
		return code != null ? JobTrigger.fromInt(code) : null;
	}

	public void setSessionTrigger(JobTrigger value) {
		this.set(SESSION_TRIGGER, value != null ? Integer.valueOf(JobTrigger.toInt(value)) : null);
	}

	public License2 getLicense() {
		Integer code = (Integer) this.get(LICENSE);
		return code != null ? License2.fromParcel(code) : null;
	}

	public void setLicense(License2 value) {
		this.set(LICENSE, value != null ? Integer.valueOf(License2.toParcel(value)) : null);
	}

	public Boolean getInvalidated() {
		return (Boolean) this.get(INVALIDATED);
	}

	public void setInvalidated(Boolean value) {
		this.set(INVALIDATED, value);
	}

	public Integer getTries() {
		return (Integer) this.get(TRIES);
	}

	public void setTries(Integer value) {
		this.set(TRIES, value);
	}

	public Integer getDbId() {
		return (Integer) this.get(DB_ID);
	}

	public void setDbId(Integer value) {
		this.set(DB_ID, value);
	}

	public Integer getPartCount() {
		return (Integer) this.get(PART_COUNT);
	}

	public void setPartCount(Integer value) {
		this.set(PART_COUNT, value);
	}

	public Boolean getOnlyCallTask() {
		return (Boolean) this.get(ONLY_CALL_TASK);
	}

	public void setOnlyCallTask(Boolean value) {
		this.set(ONLY_CALL_TASK, value);
	}

	public Boolean getPowerOnDetected() {
		return (Boolean) this.get(POWER_ON_DETECTED);
	}

	public void setPowerOnDetected(Boolean value) {
		this.set(POWER_ON_DETECTED, value);
	}

	public String getNxDroidVersion() {
		return (String) this.get(NX_DROID_VERSION);
	}

	public void setNxDroidVersion(String value) {
		this.set(NX_DROID_VERSION, value);
	}

	public String getDailyTimestamp() {
		return (String) this.get(DAILY_TIMESTAMP);
	}

	public void setDailyTimestamp(String value) {
		this.set(DAILY_TIMESTAMP, value);
	}

	public String getUserProfile() {
		return (String) this.get(USER_PROFILE);
	}

	public void setUserProfile(String value) {
		this.set(USER_PROFILE, value);
	}

	public Integer getDataTechnologies() {
		return (Integer) this.get(DATA_TECHNOLOGIES);
	}

	public void setDataTechnologies(Integer value) {
		this.set(DATA_TECHNOLOGIES, value);
	}

	public Long getLastTimeFlushed() {
		return (Long) this.get(LAST_TIME_FLUSHED);
	}

	public void setLastTimeFlushed(Long value) {
		this.set(LAST_TIME_FLUSHED, value);
	}

	public void setLastTimeFlushed(long value) {
		this.set(LAST_TIME_FLUSHED, Long.valueOf(value));
	}

	public Boolean getUpdateVersionDetected() {
		return (Boolean) this.get(UPDATE_VERSION_DETECTED);
	}

	public void setUpdateVersionDetected(Boolean value) {
		this.set(UPDATE_VERSION_DETECTED, value);
	}

	public String getOldVersion() {
		return (String) this.get(OLD_VERSION);
	}

	public void setOldVersion(String value) {
		this.set(OLD_VERSION, value);
	}

	public String getNewVersion() {
		return (String) this.get(NEW_VERSION);
	}

	public void setNewVersion(String value) {
		this.set(NEW_VERSION, value);
	}

	/**
	 * Stored as integer codes 1 to 4.
	 */
	public static enum Status {
		Logging, Closing, WaitingFlush, Flushed;

		public static int toCode(Status status) {
			switch (status) {
			case Logging:
				return 1;
			case Closing:
				return 2;
			case WaitingFlush:
				return 3;
			case Flushed:
				return 4;
			}
			return 99;
		}

		/**
		 * null reads as null; any code outside 1 to 4 throws.
		 */
		public static Status fromCode(Integer code) {
			if (code == null) {
				return null;
			}
			switch (code) {
			case 1:
				return Logging;
			case 2:
				return Closing;
			case 3:
				return WaitingFlush;
			case 4:
				return Flushed;
			}
			throw new IllegalStateException("Unknown Status parcel value " + code);
		}
	}

}

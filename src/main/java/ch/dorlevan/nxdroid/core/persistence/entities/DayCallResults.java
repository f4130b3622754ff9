package ch.dorlevan.nxdroid.core.persistence.entities;

import ch.dorlevan.nxdroid.core.model.CallDirection;
import ch.dorlevan.nxdroid.core.model.CallStatuses;
import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * The result of one call on one day: direction, access and retainability, timing and where it started.
 */
public class DayCallResults extends Entity {

	@Column(primaryKey = true, name = "install_id", type = Column.Type.String)
	public static final Object INSTALL_ID = new Object();

	@Column(primaryKey = true, name = "day_id", type = Column.Type.Integer)
	public static final Object DAY_ID = new Object();

	@Column(primaryKey = true, name = "init_timestamp", type = Column.Type.Long)
	public static final Object INIT_TIMESTAMP = new Object();

	@Column(name = "direction", type = Column.Type.Integer)
	public static final Object DIRECTION = new Object();

	@Column(name = "roaming", type = Column.Type.Boolean)
	public static final Object ROAMING = new Object();

	@Column(name = "access_status", type = Column.Type.Integer)
	public static final Object ACCESS_STATUS = new Object();

	@Column(name = "access_time", type = Column.Type.Integer)
	public static final Object ACCESS_TIME = new Object();

	@Column(name = "active_time", type = Column.Type.Integer)
	public static final Object ACTIVE_TIME = new Object();

	@Column(name = "ret_status", type = Column.Type.Integer)
	public static final Object RET_STATUS = new Object();

	@Column(name = "ret_duration", type = Column.Type.Integer)
	public static final Object RET_DURATION = new Object();

	@Column(name = "ret_duration_for_my_usage", type = Column.Type.Integer)
	public static final Object RET_DURATION_FOR_MY_USAGE = new Object();

	@Column(name = "latitude", type = Column.Type.Double)
	public static final Object LATITUDE = new Object();

	@Column(name = "longitude", type = Column.Type.Double)
	public static final Object LONGITUDE = new Object();

	@Column(name = "horizontal_accuracy", type = Column.Type.Double)
	public static final Object HORIZONTAL_ACCURACY = new Object();

	public String getInstallId() {
		return (String) this.get(INSTALL_ID);
	}

	public void setInstallId(String value) {
		this.set(INSTALL_ID, value);
	}

	public Integer getDayId() {
		return (Integer) this.get(DAY_ID);
	}

	public void setDayId(Integer value) {
		this.set(DAY_ID, value);
	}

	public Long getInitTimestamp() {
		return (Long) this.get(INIT_TIMESTAMP);
	}

	public void setInitTimestamp(Long value) {
		this.set(INIT_TIMESTAMP, value);
	}

	public void setInitTimestamp(long value) {
		this.set(INIT_TIMESTAMP, Long.valueOf(value));
	}

	public CallDirection getDirection() {
		Integer code = (Integer) this.get(DIRECTION);
		return code != null ? CallDirection.fromInteger(code) : null;
	}

	public void setDirection(CallDirection value) {
		this.set(DIRECTION, value != null ? Integer.valueOf(CallDirection.toInt(value)) : null);
	}

	public Boolean getRoaming() {
		return (Boolean) this.get(ROAMING);
	}

	public void setRoaming(Boolean value) {
		this.set(ROAMING, value);
	}

	/**
	 * Decoded against the call direction, so the direction must be set first.
	 */
	public CallStatuses.AccessStatus getAccessStatus() {
		return CallStatuses.AccessStatus.fromCode(getDirection(), (Integer) this.get(ACCESS_STATUS));
	}

	public void setAccessStatus(CallStatuses.AccessStatus value) {
		this.set(ACCESS_STATUS, value != null ? Integer.valueOf(CallStatuses.AccessStatus.toCode(getDirection(), value)) : null);
	}

	public Integer getAccessTime() {
		return (Integer) this.get(ACCESS_TIME);
	}

	public void setAccessTime(Integer value) {
		this.set(ACCESS_TIME, value);
	}

	public Integer getActiveTime() {
		return (Integer) this.get(ACTIVE_TIME);
	}

	public void setActiveTime(Integer value) {
		this.set(ACTIVE_TIME, value);
	}

	/**
	 * Decoded against the call direction, so the direction must be set first.
	 */
	public CallStatuses.RetainabilityStatus getRetStatus() {
		return CallStatuses.RetainabilityStatus.fromCode(getDirection(), (Integer) this.get(RET_STATUS));
	}

	public void setRetStatus(CallStatuses.RetainabilityStatus value) {
		this.set(RET_STATUS, value != null ? Integer.valueOf(CallStatuses.RetainabilityStatus.toCode(getDirection(), value)) : null);
	}

	public Integer getRetDuration() {
		return (Integer) this.get(RET_DURATION);
	}

	public void setRetDuration(Integer value) {
		this.set(RET_DURATION, value);
	}

	public Integer getRetDurationForMyUsage() {
		return (Integer) this.get(RET_DURATION_FOR_MY_USAGE);
	}

	public void setRetDurationForMyUsage(Integer value) {
		this.set(RET_DURATION_FOR_MY_USAGE, value);
	}

	public Double getLatitude() {
		return (Double) this.get(LATITUDE);
	}

	public void setLatitude(Double value) {
		this.set(LATITUDE, value);
	}

	public void setLatitude(double value) {
		this.set(LATITUDE, Double.valueOf(value));
	}

	public Double getLongitude() {
		return (Double) this.get(LONGITUDE);
	}

	public void setLongitude(Double value) {
		this.set(LONGITUDE, value);
	}

	public void setLongitude(double value) {
		this.set(LONGITUDE, Double.valueOf(value));
	}

	public Double getHorizontalAccuracy() {
		return (Double) this.get(HORIZONTAL_ACCURACY);
	}

	public void setHorizontalAccuracy(Double value) {
		this.set(HORIZONTAL_ACCURACY, value);
	}

	public void setHorizontalAccuracy(double value) {
		this.set(HORIZONTAL_ACCURACY, Double.valueOf(value));
	}

}

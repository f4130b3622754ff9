package ch.dorlevan.nxdroid.core.persistence.logentities;

import ch.dorlevan.nxdroid.core.model.CallDirection;
import ch.dorlevan.nxdroid.core.model.CallStatuses;
import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * A call seen during a session: direction, access and retainability, timing and place.
 */
public class LogCall extends Entity {

	@Column(primaryKey = true, name = "session_id", type = Column.Type.Integer)
	public static final Object SESSION_ID = new Object();

	@Column(primaryKey = true, name = "milisecs_elapsed", type = Column.Type.Integer)
	public static final Object MILISECS_ELAPSED = new Object();

	@Column(name = "direction", type = Column.Type.Integer)
	public static final Object DIRECTION = new Object();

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

	@Column(name = "end_milisecs_elapsed", type = Column.Type.Integer)
	public static final Object END_MILISECS_ELAPSED = new Object();

	@Column(name = "init_timestamp", type = Column.Type.Long)
	public static final Object INIT_TIMESTAMP = new Object();

	@Column(name = "latitude", type = Column.Type.Double)
	public static final Object LATITUDE = new Object();

	@Column(name = "longitude", type = Column.Type.Double)
	public static final Object LONGITUDE = new Object();

	@Column(name = "horizontal_accuracy", type = Column.Type.Double)
	public static final Object HORIZONTAL_ACCURACY = new Object();

	public Integer getSessionId() {
		return (Integer) this.get(SESSION_ID);
	}

	public void setSessionId(Integer value) {
		this.set(SESSION_ID, value);
	}

	public Integer getMilisecsElapsed() {
		return (Integer) this.get(MILISECS_ELAPSED);
	}

	public void setMilisecsElapsed(Integer value) {
		this.set(MILISECS_ELAPSED, value);
	}

	public CallDirection getDirection() {
		Integer code = (Integer) this.get(DIRECTION);
		return code != null ? CallDirection.fromInteger(code) : null;
	}

	public void setDirection(CallDirection value) {
		this.set(DIRECTION, value != null ? Integer.valueOf(CallDirection.toInt(value)) : null);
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

	public Integer getEndMilisecsElapsed() {
		return (Integer) this.get(END_MILISECS_ELAPSED);
	}

	public void setEndMilisecsElapsed(Integer value) {
		this.set(END_MILISECS_ELAPSED, value);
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

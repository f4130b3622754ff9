package ch.dorlevan.nxdroid.core.persistence.logentities;

import ch.dorlevan.nxdroid.core.model.CallDirection;
import ch.dorlevan.nxdroid.core.model.CallStatuses;
import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * A call made by a call task of a test session.
 */
public class LogActiveCall extends Entity {

	@Column(primaryKey = true, name = "session_id", type = Column.Type.Integer)
	public static final Object SESSION_ID = new Object();

	@Column(primaryKey = true, name = "secs_elapsed", type = Column.Type.Integer)
	public static final Object SECS_ELAPSED = new Object();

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

	@Column(name = "task_id", type = Column.Type.Integer)
	public static final Object TASK_ID = new Object();

	@Column(name = "task_group", type = Column.Type.Integer)
	public static final Object TASK_GROUP = new Object();

	@Column(name = "token", type = Column.Type.String)
	public static final Object TOKEN = new Object();

	@Column(name = "repetition", type = Column.Type.Integer)
	public static final Object REPETITION = new Object();

	@Column(name = "repetitions", type = Column.Type.Integer)
	public static final Object REPETITIONS = new Object();

	@Column(name = "phone_number", type = Column.Type.String)
	public static final Object PHONE_NUMBER = new Object();

	@Column(name = "configured_call_duration", type = Column.Type.Integer)
	public static final Object CONFIGURED_CALL_DURATION = new Object();

	@Column(name = "total_call_duration", type = Column.Type.Integer)
	public static final Object TOTAL_CALL_DURATION = new Object();

	@Column(name = "activity_starts", type = Column.Type.Integer)
	public static final Object ACTIVITY_STARTS = new Object();

	@Column(name = "activity_ends", type = Column.Type.Integer)
	public static final Object ACTIVITY_ENDS = new Object();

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

	public Integer getTaskId() {
		return (Integer) this.get(TASK_ID);
	}

	public void setTaskId(Integer value) {
		this.set(TASK_ID, value);
	}

	public Integer getTaskGroup() {
		return (Integer) this.get(TASK_GROUP);
	}

	public void setTaskGroup(Integer value) {
		this.set(TASK_GROUP, value);
	}

	public String getToken() {
		return (String) this.get(TOKEN);
	}

	public void setToken(String value) {
		this.set(TOKEN, value);
	}

	public Integer getRepetition() {
		return (Integer) this.get(REPETITION);
	}

	public void setRepetition(Integer value) {
		this.set(REPETITION, value);
	}

	public Integer getRepetitions() {
		return (Integer) this.get(REPETITIONS);
	}

	public void setRepetitions(Integer value) {
		this.set(REPETITIONS, value);
	}

	public String getPhoneNumber() {
		return (String) this.get(PHONE_NUMBER);
	}

	public void setPhoneNumber(String value) {
		this.set(PHONE_NUMBER, value);
	}

	public Integer getConfiguredCallDuration() {
		return (Integer) this.get(CONFIGURED_CALL_DURATION);
	}

	public void setConfiguredCallDuration(Integer value) {
		this.set(CONFIGURED_CALL_DURATION, value);
	}

	public Integer getTotalCallDuration() {
		return (Integer) this.get(TOTAL_CALL_DURATION);
	}

	public void setTotalCallDuration(Integer value) {
		this.set(TOTAL_CALL_DURATION, value);
	}

	public Integer getActivityStarts() {
		return (Integer) this.get(ACTIVITY_STARTS);
	}

	public void setActivityStarts(Integer value) {
		this.set(ACTIVITY_STARTS, value);
	}

	public Integer getActivityEnds() {
		return (Integer) this.get(ACTIVITY_ENDS);
	}

	public void setActivityEnds(Integer value) {
		this.set(ACTIVITY_ENDS, value);
	}

}

package ch.dorlevan.nxdroid.core.persistence.entities;

import ch.dorlevan.nxdroid.core.model.CallDirection;
import ch.dorlevan.nxdroid.core.model.ConnectivityType;
import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.nxdroid.core.model.NetDirection;
import ch.dorlevan.nxdroid.core.model.ServiceType;
import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * The result of one task of a test session, shown in the history: its type, speeds, repetitions, failures and place.
 */
public class ReportTask extends Entity {

	@Column(primaryKey = true, name = "install_id", type = Column.Type.String)
	public static final Object INSTALL_ID = new Object();

	@Column(primaryKey = true, name = "session_id", type = Column.Type.Integer)
	public static final Object SESSION_ID = new Object();

	@Column(primaryKey = true, name = "timestamp", type = Column.Type.String)
	public static final Object TIMESTAMP = new Object();

	@Column(name = "session_trigger", type = Column.Type.Integer)
	public static final Object SESSION_TRIGGER = new Object();

	@Column(name = "type", type = Column.Type.Integer)
	public static final Object TYPE = new Object();

	@Column(name = "direction", type = Column.Type.Integer)
	public static final Object DIRECTION = new Object();

	@Column(name = "call_direction", type = Column.Type.Integer)
	public static final Object CALL_DIRECTION = new Object();

	@Column(name = "connectivity_type", type = Column.Type.Integer)
	public static final Object CONNECTIVITY_TYPE = new Object();

	@Column(name = "average", type = Column.Type.Integer)
	public static final Object AVERAGE = new Object();

	@Column(name = "maximum", type = Column.Type.Integer)
	public static final Object MAXIMUM = new Object();

	@Column(name = "transfer_duration", type = Column.Type.Integer)
	public static final Object TRANSFER_DURATION = new Object();

	@Column(name = "transfer_speed", type = Column.Type.Integer)
	public static final Object TRANSFER_SPEED = new Object();

	@Column(name = "repetitions", type = Column.Type.Integer)
	public static final Object REPETITIONS = new Object();

	@Column(name = "exec_repetitions", type = Column.Type.Integer)
	public static final Object EXEC_REPETITIONS = new Object();

	@Column(name = "failed_repetitions", type = Column.Type.Integer)
	public static final Object FAILED_REPETITIONS = new Object();

	@Column(name = "failed_accessibility", type = Column.Type.Integer)
	public static final Object FAILED_ACCESSIBILITY = new Object();

	@Column(name = "failed_retainability", type = Column.Type.Integer)
	public static final Object FAILED_RETAINABILITY = new Object();

	@Column(name = "task_ended", type = Column.Type.Boolean)
	public static final Object TASK_ENDED = new Object();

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

	public Integer getSessionId() {
		return (Integer) this.get(SESSION_ID);
	}

	public void setSessionId(Integer value) {
		this.set(SESSION_ID, value);
	}

	public String getTimestamp() {
		return (String) this.get(TIMESTAMP);
	}

	public void setTimestamp(String value) {
		this.set(TIMESTAMP, value);
	}

	public JobTrigger getSessionTrigger() {
		Integer code = (Integer) this.get(SESSION_TRIGGER);
		return code != null ? JobTrigger.fromInt(code) : null;
	}

	public void setSessionTrigger(JobTrigger value) {
		this.set(SESSION_TRIGGER, value != null ? Integer.valueOf(JobTrigger.toInt(value)) : null);
	}

	public ServiceType getType() {
		Integer code = (Integer) this.get(TYPE);
		return code != null ? ServiceType.fromCode(code) : null;
	}

	public void setType(ServiceType value) {
		this.set(TYPE, value != null ? Integer.valueOf(ServiceType.toCode(value)) : null);
	}

	public NetDirection getDirection() {
		Integer code = (Integer) this.get(DIRECTION);
		return code != null ? NetDirection.fromParcel(code) : null;
	}

	public void setDirection(NetDirection value) {
		this.set(DIRECTION, value != null ? Integer.valueOf(NetDirection.toParcel(value)) : null);
	}

	public CallDirection getCallDirection() {
		Integer code = (Integer) this.get(CALL_DIRECTION);
		return code != null ? CallDirection.fromInteger(code) : null;
	}

	public void setCallDirection(CallDirection value) {
		this.set(CALL_DIRECTION, value != null ? Integer.valueOf(CallDirection.toInt(value)) : null);
	}

	public ConnectivityType getConnectivityType() {
		Integer code = (Integer) this.get(CONNECTIVITY_TYPE);
		return code != null ? ConnectivityType.fromCode(code) : null;
	}

	public void setConnectivityType(ConnectivityType value) {
		this.set(CONNECTIVITY_TYPE, value != null ? Integer.valueOf(ConnectivityType.toCode(value)) : null);
	}

	public Integer getAverage() {
		return (Integer) this.get(AVERAGE);
	}

	public void setAverage(Integer value) {
		this.set(AVERAGE, value);
	}

	public Integer getMaximum() {
		return (Integer) this.get(MAXIMUM);
	}

	public void setMaximum(Integer value) {
		this.set(MAXIMUM, value);
	}

	public Integer getTransferDuration() {
		return (Integer) this.get(TRANSFER_DURATION);
	}

	public void setTransferDuration(Integer value) {
		this.set(TRANSFER_DURATION, value);
	}

	public Integer getTransferSpeed() {
		return (Integer) this.get(TRANSFER_SPEED);
	}

	public void setTransferSpeed(Integer value) {
		this.set(TRANSFER_SPEED, value);
	}

	public Integer getRepetitions() {
		return (Integer) this.get(REPETITIONS);
	}

	public void setRepetitions(Integer value) {
		this.set(REPETITIONS, value);
	}

	public Integer getExecRepetitions() {
		return (Integer) this.get(EXEC_REPETITIONS);
	}

	public void setExecRepetitions(Integer value) {
		this.set(EXEC_REPETITIONS, value);
	}

	public Integer getFailedRepetitions() {
		return (Integer) this.get(FAILED_REPETITIONS);
	}

	public void setFailedRepetitions(Integer value) {
		this.set(FAILED_REPETITIONS, value);
	}

	public Integer getFailedAccessibility() {
		return (Integer) this.get(FAILED_ACCESSIBILITY);
	}

	public void setFailedAccessibility(Integer value) {
		this.set(FAILED_ACCESSIBILITY, value);
	}

	public Integer getFailedRetainability() {
		return (Integer) this.get(FAILED_RETAINABILITY);
	}

	public void setFailedRetainability(Integer value) {
		this.set(FAILED_RETAINABILITY, value);
	}

	public Boolean getTaskEnded() {
		return (Boolean) this.get(TASK_ENDED);
	}

	public void setTaskEnded(Boolean value) {
		this.set(TASK_ENDED, value);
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

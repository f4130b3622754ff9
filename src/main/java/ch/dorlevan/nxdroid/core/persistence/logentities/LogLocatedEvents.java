package ch.dorlevan.nxdroid.core.persistence.logentities;

import ch.dorlevan.nxdroid.core.b.NetworkStats2.LocationInfo;
import ch.dorlevan.nxdroid.core.event.EventBase;
import ch.dorlevan.nxdroid.core.event.EventReport2;
import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;
import ch.dorlevan.persistence.Repository;

/**
 * An event of a session with the cell and position it happened at.
 */
public class LogLocatedEvents extends Entity {

	@Column(primaryKey = true, name = "session_id", type = Column.Type.Integer)
	public static final Object SESSION_ID = new Object();

	@Column(primaryKey = true, name = "milisecs_elapsed", type = Column.Type.Long)
	public static final Object MILISECS_ELAPSED = new Object();

	@Column(primaryKey = true, name = "received_millis", type = Column.Type.Long)
	public static final Object RECEIVED_MILLIS = new Object();

	@Column(name = "name", type = Column.Type.String)
	public static final Object NAME = new Object();

	@Column(name = "params", type = Column.Type.String)
	public static final Object PARAMS = new Object();

	@Column(name = "user_id", type = Column.Type.String)
	public static final Object USER_ID = new Object();

	@Column(name = "mcc", type = Column.Type.Integer)
	public static final Object MCC = new Object();

	@Column(name = "mnc", type = Column.Type.Integer)
	public static final Object MNC = new Object();

	@Column(name = "lac", type = Column.Type.Integer)
	public static final Object LAC = new Object();

	@Column(name = "cell_id", type = Column.Type.Integer)
	public static final Object CELL_ID = new Object();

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

	public Long getMilisecsElapsed() {
		return (Long) this.get(MILISECS_ELAPSED);
	}

	public void setMilisecsElapsed(Long value) {
		this.set(MILISECS_ELAPSED, value);
	}

	public void setMilisecsElapsed(long value) {
		this.set(MILISECS_ELAPSED, Long.valueOf(value));
	}

	public Long getReceivedMillis() {
		return (Long) this.get(RECEIVED_MILLIS);
	}

	public void setReceivedMillis(Long value) {
		this.set(RECEIVED_MILLIS, value);
	}

	public void setReceivedMillis(long value) {
		this.set(RECEIVED_MILLIS, Long.valueOf(value));
	}

	public String getName() {
		return (String) this.get(NAME);
	}

	public void setName(String value) {
		this.set(NAME, value);
	}

	public String getParams() {
		return (String) this.get(PARAMS);
	}

	public void setParams(String value) {
		this.set(PARAMS, value);
	}

	public String getUserId() {
		return (String) this.get(USER_ID);
	}

	public void setUserId(String value) {
		this.set(USER_ID, value);
	}

	public Integer getMcc() {
		return (Integer) this.get(MCC);
	}

	public void setMcc(Integer value) {
		this.set(MCC, value);
	}

	public Integer getMnc() {
		return (Integer) this.get(MNC);
	}

	public void setMnc(Integer value) {
		this.set(MNC, value);
	}

	public Integer getLac() {
		return (Integer) this.get(LAC);
	}

	public void setLac(Integer value) {
		this.set(LAC, value);
	}

	public Integer getCellId() {
		return (Integer) this.get(CELL_ID);
	}

	public void setCellId(Integer value) {
		this.set(CELL_ID, value);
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

	/**
	 * Sets the composite key the way LogEvents.setId does: the received time stands for the
	 * elapsed time unless the report carries user activity or its own presence, and it is raised
	 * by 1 ms until no stored row has the key.
	 */
	public void setId(Repository<LogLocatedEvents> repository, Integer sessionId, long milisecsElapsed, long receivedTimeMillis, EventReport2 eventReport) {
		if (eventReport != null) {
			if (eventReport.isUserPresent() || eventReport.isUserPresentSet()) {
				if (eventReport.isFlagged()) {
					milisecsElapsed = receivedTimeMillis;
				}
			} else {
				milisecsElapsed = receivedTimeMillis;
			}
		}

		this.set(SESSION_ID, sessionId);
		this.set(MILISECS_ELAPSED, milisecsElapsed);

		long receivedTime = receivedTimeMillis;
		do {
			this.set(RECEIVED_MILLIS, receivedTime++);
		} while (repository.findById(this) != null);
	}

	/**
	 * The position the report took from the buffer bucket.
	 */
	public void fillLocation(EventReport2 eventReport) {
		setLatitude(eventReport.latitude);
		setLongitude(eventReport.longitude);
		setHorizontalAccuracy(eventReport.accuracyMeters);
	}

	/**
	 * The position the event carries itself; its accuracy falls back to the given location's.
	 */
	public void fillCustomLocation(EventBase event, LocationInfo location) {
		setLatitude(event.getLatitude());
		setLongitude(event.getLongitude());
		Double accuracy = event.getAccuracy();
		if (accuracy == null && location != null) {
			accuracy = location.accuracy;
		}
		setHorizontalAccuracy(accuracy);
	}

	/**
	 * The "name=value" entries of the report.
	 */
	public void fillParameters(EventReport2 eventReport) {
		setParams(eventReport.getText());
	}

}

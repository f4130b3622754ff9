package ch.dorlevan.nxdroid.core.persistence.entities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * A feedback the user gave: type, event, description, and where and when.
 */
public class FeedbackReport extends Entity {

	@Column(primaryKey = true, name = "install_id", type = Column.Type.String)
	public static final Object INSTALL_ID = new Object();

	@Column(primaryKey = true, name = "timestamp", type = Column.Type.String)
	public static final Object TIMESTAMP = new Object();

	@Column(name = "session_id", type = Column.Type.Integer)
	public static final Object SESSION_ID = new Object();

	@Column(name = "feedback_type", type = Column.Type.Integer)
	public static final Object FEEDBACK_TYPE = new Object();

	@Column(name = "feedback_event", type = Column.Type.Integer)
	public static final Object FEEDBACK_EVENT = new Object();

	@Column(name = "description", type = Column.Type.String)
	public static final Object DESCRIPTION = new Object();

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

	public String getTimestamp() {
		return (String) this.get(TIMESTAMP);
	}

	public void setTimestamp(String value) {
		this.set(TIMESTAMP, value);
	}

	public Integer getSessionId() {
		return (Integer) this.get(SESSION_ID);
	}

	public void setSessionId(Integer value) {
		this.set(SESSION_ID, value);
	}

	public Integer getFeedbackType() {
		return (Integer) this.get(FEEDBACK_TYPE);
	}

	public void setFeedbackType(Integer value) {
		this.set(FEEDBACK_TYPE, value);
	}

	public Integer getFeedbackEvent() {
		return (Integer) this.get(FEEDBACK_EVENT);
	}

	public void setFeedbackEvent(Integer value) {
		this.set(FEEDBACK_EVENT, value);
	}

	public String getDescription() {
		return (String) this.get(DESCRIPTION);
	}

	public void setDescription(String value) {
		this.set(DESCRIPTION, value);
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

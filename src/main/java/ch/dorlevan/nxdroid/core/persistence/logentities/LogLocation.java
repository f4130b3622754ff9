package ch.dorlevan.nxdroid.core.persistence.logentities;

import ch.dorlevan.nxdroid.core.model.LocationTypes;
import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * The position at a second of a session, with its accuracy, the provider and the distance moved.
 */
public class LogLocation extends Entity {

	@Column(primaryKey = true, name = "session_id", type = Column.Type.Integer)
	public static final Object SESSION_ID = new Object();

	@Column(primaryKey = true, name = "secs_elapsed", type = Column.Type.Integer)
	public static final Object SECS_ELAPSED = new Object();

	@Column(name = "latitude", type = Column.Type.Double)
	public static final Object LATITUDE = new Object();

	@Column(name = "longitude", type = Column.Type.Double)
	public static final Object LONGITUDE = new Object();

	@Column(name = "altitude", type = Column.Type.Double)
	public static final Object ALTITUDE = new Object();

	@Column(name = "speed", type = Column.Type.Double)
	public static final Object SPEED = new Object();

	@Column(name = "direction", type = Column.Type.Double)
	public static final Object DIRECTION = new Object();

	@Column(name = "horizontal_accuracy", type = Column.Type.Double)
	public static final Object HORIZONTAL_ACCURACY = new Object();

	@Column(name = "vertical_accuracy", type = Column.Type.Double)
	public static final Object VERTICAL_ACCURACY = new Object();

	@Column(name = "distance", type = Column.Type.Double)
	public static final Object DISTANCE = new Object();

	@Column(name = "provider", type = Column.Type.Integer)
	public static final Object PROVIDER = new Object();

	@Column(name = "enabled_providers", type = Column.Type.Integer)
	public static final Object ENABLED_PROVIDERS = new Object();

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

	public Double getAltitude() {
		return (Double) this.get(ALTITUDE);
	}

	public void setAltitude(Double value) {
		this.set(ALTITUDE, value);
	}

	public void setAltitude(double value) {
		this.set(ALTITUDE, Double.valueOf(value));
	}

	public Double getSpeed() {
		return (Double) this.get(SPEED);
	}

	public void setSpeed(Double value) {
		this.set(SPEED, value);
	}

	public void setSpeed(double value) {
		this.set(SPEED, Double.valueOf(value));
	}

	public Double getDirection() {
		return (Double) this.get(DIRECTION);
	}

	public void setDirection(Double value) {
		this.set(DIRECTION, value);
	}

	public void setDirection(double value) {
		this.set(DIRECTION, Double.valueOf(value));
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

	public Double getVerticalAccuracy() {
		return (Double) this.get(VERTICAL_ACCURACY);
	}

	public void setVerticalAccuracy(Double value) {
		this.set(VERTICAL_ACCURACY, value);
	}

	public void setVerticalAccuracy(double value) {
		this.set(VERTICAL_ACCURACY, Double.valueOf(value));
	}

	public Double getDistance() {
		return (Double) this.get(DISTANCE);
	}

	public void setDistance(Double value) {
		this.set(DISTANCE, value);
	}

	public void setDistance(double value) {
		this.set(DISTANCE, Double.valueOf(value));
	}

	public LocationTypes.LocationProvider getProvider() {
		Integer code = (Integer) this.get(PROVIDER);
		return code != null ? LocationTypes.LocationProvider.fromParcel(code) : null;
	}

	public void setProvider(LocationTypes.LocationProvider value) {
		this.set(PROVIDER, value != null ? Integer.valueOf(LocationTypes.LocationProvider.toParcel(value)) : null);
	}

	public LocationTypes.LocationSource getEnabledProviders() {
		Integer code = (Integer) this.get(ENABLED_PROVIDERS);
		return code != null ? LocationTypes.LocationSource.fromParcel(code) : null;
	}

	public void setEnabledProviders(LocationTypes.LocationSource value) {
		this.set(ENABLED_PROVIDERS, value != null ? Integer.valueOf(LocationTypes.LocationSource.toParcel(value)) : null);
	}

}

package ch.dorlevan.nxdroid.core.persistence.logentities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Per second of a session: IP traffic in total, of the app and while active, with the peaks.
 */
public class LogIp extends Entity {

	@Column(primaryKey = true, name = "session_id", type = Column.Type.Integer)
	public static final Object SESSION_ID = new Object();

	@Column(primaryKey = true, name = "secs_elapsed", type = Column.Type.Integer)
	public static final Object SECS_ELAPSED = new Object();

	@Column(name = "secs_delta", type = Column.Type.Integer)
	public static final Object SECS_DELTA = new Object();

	@Column(name = "total_traffic_up", type = Column.Type.Integer)
	public static final Object TOTAL_TRAFFIC_UP = new Object();

	@Column(name = "total_traffic_down", type = Column.Type.Integer)
	public static final Object TOTAL_TRAFFIC_DOWN = new Object();

	@Column(name = "max_traffic_up", type = Column.Type.Integer)
	public static final Object MAX_TRAFFIC_UP = new Object();

	@Column(name = "max_traffic_down", type = Column.Type.Integer)
	public static final Object MAX_TRAFFIC_DOWN = new Object();

	@Column(name = "app_traffic_up", type = Column.Type.Integer)
	public static final Object APP_TRAFFIC_UP = new Object();

	@Column(name = "app_traffic_down", type = Column.Type.Integer)
	public static final Object APP_TRAFFIC_DOWN = new Object();

	@Column(name = "active_traffic_up", type = Column.Type.Integer)
	public static final Object ACTIVE_TRAFFIC_UP = new Object();

	@Column(name = "active_traffic_down", type = Column.Type.Integer)
	public static final Object ACTIVE_TRAFFIC_DOWN = new Object();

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

	public Integer getTotalTrafficUp() {
		return (Integer) this.get(TOTAL_TRAFFIC_UP);
	}

	public void setTotalTrafficUp(Integer value) {
		this.set(TOTAL_TRAFFIC_UP, value);
	}

	public Integer getTotalTrafficDown() {
		return (Integer) this.get(TOTAL_TRAFFIC_DOWN);
	}

	public void setTotalTrafficDown(Integer value) {
		this.set(TOTAL_TRAFFIC_DOWN, value);
	}

	public Integer getMaxTrafficUp() {
		return (Integer) this.get(MAX_TRAFFIC_UP);
	}

	public void setMaxTrafficUp(Integer value) {
		this.set(MAX_TRAFFIC_UP, value);
	}

	public Integer getMaxTrafficDown() {
		return (Integer) this.get(MAX_TRAFFIC_DOWN);
	}

	public void setMaxTrafficDown(Integer value) {
		this.set(MAX_TRAFFIC_DOWN, value);
	}

	public Integer getAppTrafficUp() {
		return (Integer) this.get(APP_TRAFFIC_UP);
	}

	public void setAppTrafficUp(Integer value) {
		this.set(APP_TRAFFIC_UP, value);
	}

	public Integer getAppTrafficDown() {
		return (Integer) this.get(APP_TRAFFIC_DOWN);
	}

	public void setAppTrafficDown(Integer value) {
		this.set(APP_TRAFFIC_DOWN, value);
	}

	public Integer getActiveTrafficUp() {
		return (Integer) this.get(ACTIVE_TRAFFIC_UP);
	}

	public void setActiveTrafficUp(Integer value) {
		this.set(ACTIVE_TRAFFIC_UP, value);
	}

	public Integer getActiveTrafficDown() {
		return (Integer) this.get(ACTIVE_TRAFFIC_DOWN);
	}

	public void setActiveTrafficDown(Integer value) {
		this.set(ACTIVE_TRAFFIC_DOWN, value);
	}

}

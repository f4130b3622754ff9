package ch.dorlevan.nxdroid.core.persistence.logentities;

import ch.dorlevan.nxdroid.core.model.SessionEvent;
import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * The session events (start, stop, connection) at a second of a session.
 */
public class LogSession extends Entity {

	@Column(primaryKey = true, name = "session_id", type = Column.Type.Integer)
	public static final Object SESSION_ID = new Object();

	@Column(primaryKey = true, name = "secs_elapsed", type = Column.Type.Integer)
	public static final Object SECS_ELAPSED = new Object();

	// several events can fall on the same second (a session starts with five at second 0)
	@Column(primaryKey = true, name = "status", type = Column.Type.Integer)
	public static final Object STATUS = new Object();

	@Column(name = "timestamp", type = Column.Type.String)
	public static final Object TIMESTAMP = new Object();

	@Column(name = "connection_delay", type = Column.Type.Integer)
	public static final Object CONNECTION_DELAY = new Object();

	@Column(name = "apn", type = Column.Type.String)
	public static final Object APN = new Object();

	@Column(name = "ip_address", type = Column.Type.String)
	public static final Object IP_ADDRESS = new Object();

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

	public SessionEvent getStatus() {
		Integer code = (Integer) this.get(STATUS);
		return code != null ? SessionEvent.fromInteger(code) : null;
	}

	public void setStatus(SessionEvent value) {
		this.set(STATUS, value != null ? Integer.valueOf(SessionEvent.toInt(value)) : null);
	}

	public String getTimestamp() {
		return (String) this.get(TIMESTAMP);
	}

	public void setTimestamp(String value) {
		this.set(TIMESTAMP, value);
	}

	public Integer getConnectionDelay() {
		return (Integer) this.get(CONNECTION_DELAY);
	}

	public void setConnectionDelay(Integer value) {
		this.set(CONNECTION_DELAY, value);
	}

	public String getApn() {
		return (String) this.get(APN);
	}

	public void setApn(String value) {
		this.set(APN, value);
	}

	public String getIpAddress() {
		return (String) this.get(IP_ADDRESS);
	}

	public void setIpAddress(String value) {
		this.set(IP_ADDRESS, value);
	}

}

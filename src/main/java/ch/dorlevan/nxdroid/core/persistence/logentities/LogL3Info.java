package ch.dorlevan.nxdroid.core.persistence.logentities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * A layer 3 message seen at a second of a session.
 */
public class LogL3Info extends Entity {

	@Column(primaryKey = true, name = "key", type = Column.Type.Long)
	public static final Object KEY = new Object();

	@Column(name = "session_id", type = Column.Type.Integer)
	public static final Object SESSION_ID = new Object();

	@Column(name = "secs_elapsed", type = Column.Type.Integer)
	public static final Object SECS_ELAPSED = new Object();

	@Column(name = "message_timestamp", type = Column.Type.Long)
	public static final Object MESSAGE_TIMESTAMP = new Object();

	@Column(name = "info_key", type = Column.Type.String)
	public static final Object INFO_KEY = new Object();

	@Column(name = "info_value", type = Column.Type.String)
	public static final Object INFO_VALUE = new Object();

	public Long getKey() {
		return (Long) this.get(KEY);
	}

	public void setKey(Long value) {
		this.set(KEY, value);
	}

	public void setKey(long value) {
		this.set(KEY, Long.valueOf(value));
	}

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

	public Long getMessageTimestamp() {
		return (Long) this.get(MESSAGE_TIMESTAMP);
	}

	public void setMessageTimestamp(Long value) {
		this.set(MESSAGE_TIMESTAMP, value);
	}

	public void setMessageTimestamp(long value) {
		this.set(MESSAGE_TIMESTAMP, Long.valueOf(value));
	}

	public String getInfoKey() {
		return (String) this.get(INFO_KEY);
	}

	public void setInfoKey(String value) {
		this.set(INFO_KEY, value);
	}

	public String getInfoValue() {
		return (String) this.get(INFO_VALUE);
	}

	public void setInfoValue(String value) {
		this.set(INFO_VALUE, value);
	}

}

package ch.dorlevan.nxdroid.core.persistence.logentities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Where the layer 3 capture of a second of a session starts in its pcap file.
 */
public class LogL3Pcap extends Entity {

	@Column(primaryKey = true, name = "session_id", type = Column.Type.Integer)
	public static final Object SESSION_ID = new Object();

	@Column(primaryKey = true, name = "secs_elapsed", type = Column.Type.Long)
	public static final Object SECS_ELAPSED = new Object();

	@Column(name = "offset", type = Column.Type.Long)
	public static final Object OFFSET = new Object();

	public Integer getSessionId() {
		return (Integer) this.get(SESSION_ID);
	}

	public void setSessionId(Integer value) {
		this.set(SESSION_ID, value);
	}

	public Long getSecsElapsed() {
		return (Long) this.get(SECS_ELAPSED);
	}

	public void setSecsElapsed(Long value) {
		this.set(SECS_ELAPSED, value);
	}

	public void setSecsElapsed(long value) {
		this.set(SECS_ELAPSED, Long.valueOf(value));
	}

	public Long getOffset() {
		return (Long) this.get(OFFSET);
	}

	public void setOffset(Long value) {
		this.set(OFFSET, value);
	}

	public void setOffset(long value) {
		this.set(OFFSET, Long.valueOf(value));
	}

}

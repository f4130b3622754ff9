package ch.dorlevan.nxdroid.core.persistence.entities;

import ch.dorlevan.nxdroid.core.model.TriggerType;
import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * One part of a session: the seconds it covers, its status and what closed it.
 */
public class SessionPart extends Entity {

	@Column(primaryKey = true, name = "install_id", type = Column.Type.String)
	public static final Object INSTALL_ID = new Object();

	@Column(primaryKey = true, name = "session_id", type = Column.Type.Integer)
	public static final Object SESSION_ID = new Object();

	@Column(primaryKey = true, name = "part_id", type = Column.Type.Integer)
	public static final Object PART_ID = new Object();

	@Column(name = "status", type = Column.Type.Integer)
	public static final Object STATUS = new Object();

	@Column(name = "start_sec", type = Column.Type.Integer)
	public static final Object START_SEC = new Object();

	@Column(name = "end_sec", type = Column.Type.Integer)
	public static final Object END_SEC = new Object();

	@Column(name = "part_trigger", type = Column.Type.Integer)
	public static final Object PART_TRIGGER = new Object();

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

	public Integer getPartId() {
		return (Integer) this.get(PART_ID);
	}

	public void setPartId(Integer value) {
		this.set(PART_ID, value);
	}

	public Session.Status getStatus() {
		Integer code = (Integer) this.get(STATUS);
		return code != null ? Session.Status.fromCode(code) : null;
	}

	public void setStatus(Session.Status value) {
		this.set(STATUS, value != null ? Integer.valueOf(Session.Status.toCode(value)) : null);
	}

	public Integer getStartSec() {
		return (Integer) this.get(START_SEC);
	}

	public void setStartSec(Integer value) {
		this.set(START_SEC, value);
	}

	public Integer getEndSec() {
		return (Integer) this.get(END_SEC);
	}

	public void setEndSec(Integer value) {
		this.set(END_SEC, value);
	}

	public TriggerType getPartTrigger() {
		Integer code = (Integer) this.get(PART_TRIGGER);
		return code != null ? TriggerType.fromParcel(code) : TriggerType.Unknown;
	}

	public void setPartTrigger(TriggerType value) {
		this.set(PART_TRIGGER, value != null ? Integer.valueOf(TriggerType.toParcel(value)) : null);
	}

}

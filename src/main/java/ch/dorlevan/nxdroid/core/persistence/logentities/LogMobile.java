package ch.dorlevan.nxdroid.core.persistence.logentities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * The subscriber and device ids of a session.
 */
public class LogMobile extends Entity {

	@Column(primaryKey = true, name = "session_id", type = Column.Type.Integer)
	public static final Object SESSION_ID = new Object();

	@Column(name = "imsi", type = Column.Type.String)
	public static final Object IMSI = new Object();

	@Column(name = "imei", type = Column.Type.String)
	public static final Object IMEI = new Object();

	public Integer getSessionId() {
		return (Integer) this.get(SESSION_ID);
	}

	public void setSessionId(Integer value) {
		this.set(SESSION_ID, value);
	}

	public String getImsi() {
		return (String) this.get(IMSI);
	}

	public void setImsi(String value) {
		this.set(IMSI, value);
	}

	public String getImei() {
		return (String) this.get(IMEI);
	}

	public void setImei(String value) {
		this.set(IMEI, value);
	}

}

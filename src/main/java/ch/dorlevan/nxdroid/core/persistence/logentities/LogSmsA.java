/*
 * Holds one row of an SMS log table as typed accessors over the generic Entity store. Each column
 * is a private static Object key carrying @Column metadata: its name, its column type and whether
 * it is part of the primary key. Every getter and setter passes its key to the inherited get or
 * set. Getters cast the stored value back to its Java type. The access status alone is converted
 * between SmsStatus and an integer on the way in and on the way out.
 */
package ch.dorlevan.nxdroid.core.persistence.logentities;

import ch.dorlevan.nxdroid.core.model.SmsStatus;
import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class LogSmsA extends Entity {
	
	// Entity keys
	@Column(name = "secs_elapsed", primaryKey = true, type = Column.Type.Integer)
	private static final Object SECS_ELAPSED = new Object();
	/**
	 * secs_elapsed above and session_id here are both flagged primaryKey, so a row is identified
	 * by the pair and not by either column alone.
	 */
	@Column(name = "session_id", primaryKey = true, type = Column.Type.Integer)
	private static final Object SESSION_ID = new Object();
	@Column(name = "task_id", type = Column.Type.Integer)
	private static final Object TASK_ID = new Object();
	@Column(name = "repetition", type = Column.Type.Integer)
	private static final Object REPETITION = new Object();
	@Column(name = "task_group", type = Column.Type.Integer)
	private static final Object TASK_GROUP = new Object();
	@Column(name = "repetitions", type = Column.Type.Integer)
	private static final Object REPETITIONS = new Object();
	@Column(name = "uuid", type = Column.Type.String)
	private static final Object UUID = new Object();
	/**
	 * The column name here is spelled timstamp_ntp, unlike timestamp_ntp in LogSmsB. Any lookup by
	 * column name for this entity has to use the spelling in this annotation.
	 */
	@Column(name = "timstamp_ntp", type = Column.Type.Long)
	private static final Object NTP_TIMESTAMP = new Object();
	@Column(name = "destination_number", type = Column.Type.String)
	private static final Object DESTINATION_NUMBER = new Object();
	@Column(name = "smsc_number", type = Column.Type.String)
	private static final Object SMSC_NUMBER = new Object();
	@Column(name = "access_status", type = Column.Type.Integer)
	private static final Object ACCESS_STATUS = new Object();
	@Column(name = "access_time", type = Column.Type.Integer)
	private static final Object ACCESS_TIME = new Object();
	@Column(name = "accessibility_extra_error_code", type = Column.Type.Integer)
	private static final Object ACCESSIBILITY_EXTRA_ERROR_CODE = new Object();
	/**
	 * Only a hash and the length of the message body are kept as columns, never the body text
	 * itself.
	 */
	@Column(name = "body_hash", type = Column.Type.String)
	private static final Object BODY_HASH = new Object();
	@Column(name = "body_length", type = Column.Type.Integer)
	private static final Object BODY_LENGTH = new Object();
	@Column(name = "token", type = Column.Type.String)
	private static final Object TOKEN = new Object();
	
	
	// DATA ACCESS METHODS
	
	public SmsStatus getAccessStatus() {
		// The column holds a plain Integer. SmsStatus.fromInteger maps it back to the status type,
		// the reverse of setAccessStatus, which stores SmsStatus.toInt of its argument.
		return SmsStatus.fromInteger( (Integer) get(ACCESS_STATUS) );
	}

	public Integer getAccessTime() {
		// Like every getter here, this casts whatever the entity holds under the key. A null value
		// comes back as null. A value of another type stored under the same key throws
		// ClassCastException here, not when it was set.
		return (Integer) get(ACCESS_TIME);
	}

	public Integer getAccessibilityExtraErrorCode() {
		return (Integer) get(ACCESSIBILITY_EXTRA_ERROR_CODE);
	}

	public String getBodyHash() {
		return (String) get(BODY_HASH);
	}

	public Integer getBodyLength() {
		return (Integer) get(BODY_LENGTH);
	}

	public String getDestinationNumber() {
		return (String) get(DESTINATION_NUMBER);
	}

	public Long getNtpTimestamp() {
		return  (Long) get(NTP_TIMESTAMP);
	}

	public Integer getRepetition() {
		return (Integer) get(REPETITION);
	}

	public Integer getRepetitions() {
		return (Integer) get(REPETITIONS);
	}

	public Integer getSecsElapsed() {
		return (Integer) get(SECS_ELAPSED);
	}

	public Integer getSessionId() {
		return (Integer) get(SESSION_ID);
	}

	public String getSmscNumber() {
		return (String) get(SMSC_NUMBER);
	}

	public Integer getTaskGroup() {
		return (Integer) get(TASK_GROUP);
	}

	public Integer getTaskId() {
		return (Integer) get(TASK_ID);
	}

	public String getToken() {
		return (String) get(TOKEN);
	}

	public String getUuid() {
		return (String) get(UUID);
	}


	
	
	
	// DATA SET METHODS
	
	public void setAccessStatus(SmsStatus accessStatus) {
		set(ACCESS_STATUS, SmsStatus.toInt(accessStatus));
	}

	/**
	 * Setters store the argument as given; this class adds no range or null check on any column.
	 */
	public void setAccessTime(Integer accessTime) {
		set(ACCESS_TIME, accessTime);
	}

	public void setAccessibilityExtraErrorCode(Integer accessibilityExtraErrorCode) {
		set(ACCESSIBILITY_EXTRA_ERROR_CODE, accessibilityExtraErrorCode);
	}

	public void setBodyHash(String bodyHash) {
		set(BODY_HASH, bodyHash);
	}

	public void setBodyLength(Integer bodyLength) {
		set(BODY_LENGTH, bodyLength);
	}

	public void setDestinationNumber(String destinationNumber) {
		set(DESTINATION_NUMBER, destinationNumber);
	}

	public void setNtpTimestamp(Long ntpTimestamp) {
		set(NTP_TIMESTAMP, ntpTimestamp);
	}

	public void setRepetition(Integer repetition) {
		set(REPETITION, repetition);
	}

	public void setRepetitions(Integer repetitions) {
		set(REPETITIONS, repetitions);
	}

	public void setSecsElapsed(Integer secsElapsed) {
		set(SECS_ELAPSED, secsElapsed);
	}

	public void setSessionId(Integer sessionId) {
		set(SESSION_ID, sessionId);
	}

	public void setSmscNumber(String smscNumber) {
		set(SMSC_NUMBER, smscNumber);
	}

	public void setTaskGroup(Integer taskGroup) {
		set(TASK_GROUP, taskGroup);
	}

	public void setTaskId(Integer taskId) {
		set(TASK_ID, taskId);
	}

	public void setToken(String token) {
		set(TOKEN, token);
	}

	public void setUuid(String uuid) {
		set(UUID, uuid);
	}
	

}

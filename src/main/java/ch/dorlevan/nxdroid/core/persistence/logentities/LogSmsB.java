/*
 * Holds one row of a second SMS log table, keyed by millisecs_elapsed together with session_id, as
 * typed accessors over the generic Entity store. Column keys are static Object tokens with @Column
 * metadata, and each getter or setter passes its token to the inherited get or set. printSaveTime
 * adds a caller-supplied base time to the stored elapsed milliseconds and writes the result
 * through the core logger.
 */
package ch.dorlevan.nxdroid.core.persistence.logentities;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;
import ch.dorlevan.util.Dates;
import ch.dorlevan.util.Strings;

public class LogSmsB extends Entity{
	
	
	// Column name keys
	@Column(name = "millisecs_elapsed", primaryKey = true, type = Column.Type.Integer)
	public static final Object MILLISECS_ELAPSED = new Object();
	/**
	 * session_id shares the primary key with millisecs_elapsed. This key and the two around it are
	 * public, so other classes can name these columns directly. The remaining keys are private and
	 * reachable only through the accessors.
	 */
	@Column(name = "session_id", primaryKey = true, type = Column.Type.Integer)
	public static final Object SESSION_ID = new Object();
	@Column(name = "task_group", type = Column.Type.Integer)
	public static final Object TASK_GROUP = new Object();
	@Column(name = "uuid", type = Column.Type.String)
	private static final Object UUID = new Object();
	@Column(name = "timestamp", type = Column.Type.Long)
	private static final Object TIMESTAMP = new Object();
	@Column(name = "timestamp_ntp", type = Column.Type.Long)
	private static final Object TIMESTAMP_NTP = new Object();
	@Column(name = "body_hash", type = Column.Type.String)
	private static final Object BODY_HASH = new Object();
	@Column(name = "body_length", type = Column.Type.Integer)
	private static final Object BODY_LENGTH = new Object();
	@Column(name = "sender_number", type = Column.Type.String)
	private static final Object SENDER_NUMBER = new Object();
	@Column(name = "smsc_relayer_number", type = Column.Type.String)
	private static final Object SMSC_RELAYER_NUMBER = new Object();
	
	
	
	

	
	// DATA ACCESS METHODS
	
	public String getBodyHash() {
		return (String) get(BODY_HASH);
	}

	public Integer getBodyLength() {
		return (Integer) get(BODY_LENGTH);
	}
	
	/**
	 * Elapsed time is an Integer count of milliseconds, so it tops out at Integer.MAX_VALUE, which
	 * is 2147483647 ms, about 24.8 days.
	 */
	public Integer getMilliSecsElapsed() {
		return (Integer) get(MILLISECS_ELAPSED);
	}

	public Long getNtpTimestamp() {
		return  (Long) get(TIMESTAMP_NTP);
	}

	public String getSenderNumber() {
		return (String) get(SENDER_NUMBER);
	}

	public Integer getSessionId() {
		return (Integer) get(SESSION_ID);
	}

	public String getSmscRelayerNumber() {
		return (String) get(SMSC_RELAYER_NUMBER);
	}

	public Integer getTaskGroup() {
		return (Integer) get(TASK_GROUP);
	}
	
	public Long getTimestamp() {
		return  (Long) get(TIMESTAMP);
	}

	public String getUuid() {
		return (String) get(UUID);
	}


	// DATA SET METHODS
	
	public void setBodyHash(String bodyHash) {
		set(BODY_HASH, bodyHash);
	}

	public void setBodyLength(Integer bodyLength) {
		set(BODY_LENGTH, bodyLength);
	}

	public void setMilliSecsElapsed(Integer milliSecsElapsed) {
		set(MILLISECS_ELAPSED, milliSecsElapsed);
	}

	public void setNtpTimestamp(Long ntpTimestamp) {
		set(TIMESTAMP_NTP, ntpTimestamp);
	}

	public void setSenderNumber(String senderNumber) {
		set(SENDER_NUMBER, senderNumber);
	}

	public void setSessionId(Integer sessionId) {
		set(SESSION_ID, sessionId);
	}

	public void setSmscRelayerNumber(String smscRelayerNumber) {
		set(SMSC_RELAYER_NUMBER, smscRelayerNumber);
	}

	public void setTaskGroup(Integer taskGroup) {
		set(TASK_GROUP, taskGroup);
	}

	public void setTimestamp(Long timestamp) {
		set(TIMESTAMP, timestamp);
	}

	public void setUuid(String uuid) {
		set(UUID, uuid);
	}	
	
	
	
	// MISC Methods

	
	public void printSaveTime(String baseTime) {
		// baseTime must be a decimal string, or Long.valueOf throws NumberFormatException. A null
		// elapsed value makes longValue throw NullPointerException. Both operands are long, so the
		// sum cannot overflow int: base "1000" plus 250 elapsed gives 1250.
		long realTime = Long.valueOf(baseTime) + getMilliSecsElapsed().longValue();
		// The message is the prefix SMS Logged>> followed by Dates.formatMillis of the summed
		// time. It goes through the logger held by the NxCore singleton's appContext.
		NxCore.getInstance().appContext.logger.log(Strings.format("SMS Logged>> %s", Dates.formatMillis(realTime)));
	}
	
	
	
}

/*
 * Holds one ping measurement row keyed by session and elapsed seconds. Private static Object keys
 * carry the @Column metadata, and the public accessors read and write them through the inherited
 * get and set. Most fields are stored as given. The status is kept as an integer, written through
 * TaskStatus.toInt and read back through TaskStatus.fromInteger.
 */
package ch.dorlevan.nxdroid.core.persistence.logentities;

import ch.dorlevan.nxdroid.core.model.TaskStatus;
import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class LogPing extends Entity {

	/**
	 * With session_id this forms a composite primary key, so two pings of one session logged with
	 * the same secs_elapsed share a key.
	 */
	@Column(primaryKey = true, name = "secs_elapsed", type = Column.Type.Integer)
	private static final Object SECS_ELAPSED = new Object();

	@Column(primaryKey = true, name = "session_id", type = Column.Type.Integer)
	private static final Object SESSION_ID = new Object();

	@Column(name = "task_id", type = Column.Type.Integer)
	private static final Object TASK_ID = new Object();

	/**
	 * repetition and repetitions are separate columns with separate accessors, and setting one
	 * leaves the other unchanged.
	 */
	@Column(name = "repetition", type = Column.Type.Integer)
	private static final Object REPETITION = new Object();

	@Column(name = "host", type = Column.Type.String)
	private static final Object HOST = new Object();

	@Column(name = "packet_size", type = Column.Type.Integer)
	private static final Object PACKET_SIZE = new Object();

	@Column(name = "rtt", type = Column.Type.Integer)
	private static final Object RTT = new Object();

	/**
	 * Stored as the integer from TaskStatus.toInt, so the raw column holds a code rather than the
	 * enum.
	 */
	@Column(name = "status", type = Column.Type.Integer)
	private static final Object STATUS = new Object();

	@Column(name = "jitter", type = Column.Type.Integer)
	private static final Object JITTER = new Object();

	/**
	 * Unlike the other column names, this one is camel case, jitterRepetitions; anything that
	 * refers to the column by name must use this exact spelling.
	 */
	@Column(name = "jitterRepetitions", type = Column.Type.Integer)
	private static final Object JITTER_REPETITIONS = new Object();

	@Column(name = "repetitions", type = Column.Type.Integer)
	private static final Object REPETITIONS = new Object();

	@Column(name = "activity_starts", type = Column.Type.Integer)
	private static final Object ACTIVITY_STARTS = new Object();

	@Column(name = "activity_ends", type = Column.Type.Integer)
	private static final Object ACTIVITY_ENDS = new Object();

	@Column(name = "task_group", type = Column.Type.Integer)
	private static final Object TASK_GROUP = new Object();

	/**
	 * Read back as a boxed Boolean, so callers unboxing getHsPing must handle null.
	 */
	@Column(name = "hs_ping", type = Column.Type.Boolean)
	private static final Object HS_PING = new Object();

	@Column(name = "token", type = Column.Type.String)
	private static final Object TOKEN = new Object();

	public Integer getActivityEnds() {
		return (Integer) get(ACTIVITY_ENDS);
	}

	public Integer getActivityStarts() {
		return (Integer) get(ACTIVITY_STARTS);
	}

	public String getHost() {
		return (String) get(HOST);
	}

	public Boolean getHsPing() {
		return (Boolean) get(HS_PING);
	}

	public Integer getJitter() {
		return (Integer) get(JITTER);
	}

	public Integer getJitterRepetitions() {
		return (Integer) get(JITTER_REPETITIONS);
	}

	public Integer getPacketSize() {
		return (Integer) get(PACKET_SIZE);
	}

	public Integer getRepetition() {
		return (Integer) get(REPETITION);
	}

	public Integer getRepetitions() {
		return (Integer) get(REPETITIONS);
	}

	public Integer getRtt() {
		return (Integer) get(RTT);
	}

	public Integer getSecsElapsed() {
		return (Integer) get(SECS_ELAPSED);
	}

	public Integer getSessionId() {
		return (Integer) get(SESSION_ID);
	}

	/**
	 * Casts the raw value to Integer before decoding, so a stored value of another type throws
	 * ClassCastException instead of reaching fromInteger.
	 */
	public TaskStatus getStatus() {
		return TaskStatus.fromInteger((Integer) get(STATUS));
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

	public void setActivityEnds(Integer activityEnds) {
		set(ACTIVITY_ENDS, activityEnds);
	}

	public void setActivityStarts(Integer activityStarts) {
		set(ACTIVITY_STARTS, activityStarts);
	}

	public void setHost(String host) {
		set(HOST, host);
	}

	public void setHsPing(Boolean hsPing) {
		set(HS_PING, hsPing);
	}

	public void setJitter(Integer jitter) {
		set(JITTER, jitter);
	}

	public void setJitterRepetitions(Integer jitterRepetitions) {
		set(JITTER_REPETITIONS, jitterRepetitions);
	}

	public void setPacketSize(Integer packetSize) {
		set(PACKET_SIZE, packetSize);
	}

	public void setRepetition(Integer repetition) {
		set(REPETITION, repetition);
	}

	public void setRepetitions(Integer repetitions) {
		set(REPETITIONS, repetitions);
	}

	public void setRtt(Integer rtt) {
		set(RTT, rtt);
	}

	public void setSecsElapsed(Integer secsElapsed) {
		set(SECS_ELAPSED, secsElapsed);
	}

	public void setSessionId(Integer sessionId) {
		set(SESSION_ID, sessionId);
	}

	/**
	 * Encodes before storing, and getStatus reverses this with fromInteger, so a status survives
	 * the round trip only when toInt and fromInteger agree on its code.
	 */
	public void setStatus(TaskStatus status) {
		set(STATUS, TaskStatus.toInt(status));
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

}

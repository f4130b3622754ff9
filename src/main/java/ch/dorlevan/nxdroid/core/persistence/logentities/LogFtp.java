/*
 * Maps one row of an FTP log table onto the Entity base, keyed by secs_elapsed together with
 * session_id. Every column token is private, so callers reach the columns only through the typed
 * accessors, each of which reads or writes the inherited store with its own token. Most accessors
 * pass values through with a cast. Direction goes through NetDirection.toParcel and fromParcel,
 * and both status columns go through TaskStatus.toInt and fromInteger, so those columns hold
 * integer codes. The class itself makes no repository calls.
 */
package ch.dorlevan.nxdroid.core.persistence.logentities;

import ch.dorlevan.nxdroid.core.model.NetDirection;
import ch.dorlevan.nxdroid.core.model.TaskStatus;
import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Column.Type;
import ch.dorlevan.persistence.Entity;

public class LogFtp extends Entity {
	//! Primary keys
	@Column(primaryKey = true, name = "secs_elapsed", type = Type.Integer)
	private static final Object SECS_ELAPSED = new Object();
	@Column(primaryKey = true, name = "session_id", type = Type.Integer)
	private static final Object SESSION_ID = new Object();
	//! LogFtp fields
	@Column(name = "task_id", type = Type.Integer)
	private static final Object TASK_ID = new Object();
	@Column(name = "repetition", type = Type.Integer)
	private static final Object REPETITION = new Object();
	@Column(name = "host", type = Type.String)
	private static final Object HOST = new Object();
	@Column(name = "file_size", type = Type.Long)
	private static final Object FILE_SIZE = new Object();
	/**
	 * Holds the integer produced by NetDirection.toParcel rather than the NetDirection itself; see
	 * setDirection.
	 */
	@Column(name = "direction", type = Type.Integer)
	private static final Object DIRECTION = new Object();
	@Column(name = "active_ftp", type = Type.Boolean)
	private static final Object ACTIVE_FTP = new Object();
	@Column(name = "connection_delay", type = Type.Integer)
	private static final Object CONNECTION_DELAY = new Object();
	/**
	 * Integer code written by TaskStatus.toInt; transfer_status uses the same encoding.
	 */
	@Column(name = "connection_status", type = Type.Integer)
	private static final Object CONNECTION_STATUS = new Object();
	@Column(name = "transfer_duration", type = Type.Integer)
	private static final Object TRANSFER_DURATION = new Object();
	@Column(name = "transfer_status", type = Type.Integer)
	private static final Object TRANSFER_STATUS = new Object();
	@Column(name = "jitter", type = Type.Integer)
	private static final Object JITTER = new Object();
	/**
	 * The column name is camel-case while most others use underscores, so anything querying the
	 * table by name must spell it exactly this way.
	 */
	@Column(name = "jitterRepetitions", type = Type.Integer)
	private static final Object JITTER_REPETITIONS = new Object();
	@Column(name = "repetitions", type = Type.Integer)
	private static final Object REPETITIONS = new Object();
	@Column(name = "activity_starts", type = Type.Integer)
	private static final Object ACTIVITY_STARTS = new Object();
	@Column(name = "activity_ends", type = Type.Integer)
	private static final Object ACTIVITY_ENDS = new Object();
	@Column(name = "task_group", type = Type.Integer)
	private static final Object TASK_GROUP = new Object();
	@Column(name = "token", type = Type.String)
	private static final Object TOKEN = new Object();

	/**
	 * <b>Methods getters/setters</b>
	 */
	public Integer getSecsElapsed() {
		// Casts to Integer to match the column's Integer type; the other plain getters follow the
		// same pattern with their own types.
		return (Integer) get(SECS_ELAPSED);
	}
	public void setSecsElapsed(Integer secsElapsed) {
		set(SECS_ELAPSED, secsElapsed);
	}
	public Integer getSessionId() {
		return (Integer) get(SESSION_ID);
	}
	public void setSessionId(Integer sessionId) {
		set(SESSION_ID, sessionId);
	}

	public Integer getTaskId() {
		return (Integer) get(TASK_ID);
	}
	public void setTaskId(Integer taskId) {
		set(TASK_ID, taskId);
	}


	public Integer getRepetition() {
		return (Integer) get(REPETITION);
	}
	public void setRepetition(Integer repetition) {
		set(REPETITION, repetition);
	}


	public String getHost() {
		return (String) get(HOST);
	}
	public void setHost(String host) {
		set(HOST, host);
	}


	public Long getFileSize() {
		return (Long) get(FILE_SIZE);
	}
	public void setFileSize(Long fileSize) {
		set(FILE_SIZE, fileSize);
	}


	public NetDirection getDirection() {
		// Converts the stored integer back with NetDirection.fromParcel, so the value only
		// round-trips if it was written through setDirection or the same encoding.
		return NetDirection.fromParcel((Integer) get(DIRECTION));
	}
	/**
	 * Stores NetDirection.toParcel(direction), the form getDirection expects to read.
	 */
	public void setDirection(NetDirection direction) {
		set(DIRECTION, NetDirection.toParcel(direction));
	}


	public Boolean getActiveFtp() {
		return (Boolean) get(ACTIVE_FTP);
	}
	public void setActiveFtp(Boolean activeFtp) {
		set(ACTIVE_FTP, activeFtp);
	}


	public Integer getConnectionDelay() {
		return (Integer) get(CONNECTION_DELAY);
	}
	public void setConnectionDelay(Integer connectionDelay) {
		set(CONNECTION_DELAY, connectionDelay);
	}


	public TaskStatus getConnectionStatus() {
		// Rebuilds the status from its stored code; setConnectionStatus writes that code with
		// TaskStatus.toInt.
		return TaskStatus.fromInteger((Integer) get(CONNECTION_STATUS));
	}
	public void setConnectionStatus(TaskStatus connectionStatus) {
		set(CONNECTION_STATUS, TaskStatus.toInt(connectionStatus));
	}


	public Integer getTransferDuration() {
		return (Integer) get(TRANSFER_DURATION);
	}
	public void setTransferDuration(Integer transferDuration) {
		set(TRANSFER_DURATION, transferDuration);
	}


	public TaskStatus getTransferStatus() {
		// Same conversion as getConnectionStatus, applied to the transfer_status column.
		return TaskStatus.fromInteger((Integer) get(TRANSFER_STATUS));
	}
	public void setTransferStatus(TaskStatus transferStatus) {
		set(TRANSFER_STATUS, TaskStatus.toInt(transferStatus));
	}
	
	public Integer getJitter() {
		return (Integer) get(JITTER);
	}
	public void setJitter(Integer jitter) {
		set(JITTER, jitter);
	}
	
	
	public Integer getJitterRepetitions() {
		return (Integer) get(JITTER_REPETITIONS);
	}
	public void setJitterRepetitions(Integer jitterRepetitions) {
		set(JITTER_REPETITIONS, jitterRepetitions);
	}
	

	public Integer getRepetitions() {
		return (Integer) get(REPETITIONS);
	}
	public void setRepetitions(Integer repetitions) {
		set(REPETITIONS, repetitions);
	}

	public Integer getActivityStarts() {
		return (Integer) get(ACTIVITY_STARTS);
	}
	public void setActivityStarts(Integer activityStarts) {
		set(ACTIVITY_STARTS, activityStarts);
	}
	public Integer getActivityEnds() {
		return (Integer) get(ACTIVITY_ENDS);
	}
	public void setActivityEnds(Integer activityEnds) {
		set(ACTIVITY_ENDS, activityEnds);
	}
	
	
	/**
	 * Plain Integer column, read and written without conversion.
	 */
	public Integer getTaskGroup() {
		return (Integer) get(TASK_GROUP);
	}

	public void setTaskGroup(Integer taskGroup) {
		set(TASK_GROUP, taskGroup);
	}


	/**
	 * String column stored and returned as given.
	 */
	public String getToken() {
		return (String) get(TOKEN);
	}

	public void setToken(String token) {
		set(TOKEN, token);
	}
	
}

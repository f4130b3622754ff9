/*
 * Maps one row of an HTTP log table onto the Entity base, using the same secs_elapsed plus
 * session_id key as the FTP log and adding columns for access timing, a transfer window and
 * streams. Column tokens are private, so the typed accessors are the only way in; each calls the
 * inherited get or set with its token and either casts or converts the value. The method column is
 * kept as a NetDirection code through toParcel and fromParcel. Access_status and transfer_status
 * are kept as TaskStatus codes through toInt and fromInteger, so these three columns hold integers
 * rather than model objects.
 */
package ch.dorlevan.nxdroid.core.persistence.logentities;

import ch.dorlevan.nxdroid.core.model.NetDirection;
import ch.dorlevan.nxdroid.core.model.TaskStatus;
import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Column.Type;
import ch.dorlevan.persistence.Entity;

public class LogHttp extends Entity {
	
	//! Primary keys
	@Column(primaryKey = true, name = "secs_elapsed", type = Type.Integer)
	private static final Object SECS_ELAPSED = new Object();
	@Column(primaryKey = true, name = "session_id", type = Type.Integer)
	private static final Object SESSION_ID = new Object();
	//! Object fields
	@Column(name = "task_id", type = Type.Integer)
	private static final Object TASK_ID = new Object();
	@Column(name = "repetition", type = Type.Integer)
	private static final Object REPETITION = new Object();
	@Column(name = "host", type = Type.String)
	private static final Object HOST = new Object();
	@Column(name = "transfer_size", type = Type.Long)
	private static final Object TRANSFER_SIZE = new Object();
	/**
	 * Integer column holding a NetDirection code, not text; setMethod and getMethod do the
	 * conversion.
	 */
	@Column(name = "method", type = Type.Integer)
	private static final Object METHOD = new Object();
	@Column(name = "rtt", type = Type.Integer)
	private static final Object RTT = new Object();
	@Column(name = "access_time", type = Type.Integer)
	private static final Object ACCESS_TIME = new Object();
	/**
	 * Integer code written by TaskStatus.toInt; transfer_status below uses the same encoding,
	 * while access_time and transfer_time hold plain integers.
	 */
	@Column(name = "access_status", type = Type.Integer)
	private static final Object ACCESS_STATUS = new Object();
	@Column(name = "transfer_time", type = Type.Integer)
	private static final Object TRANSFER_TIME = new Object();
	@Column(name = "transfer_status", type = Type.Integer)
	private static final Object TRANSFER_STATUS = new Object();
	@Column(name = "jitter", type = Type.Integer)
	private static final Object JITTER = new Object();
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
	/**
	 * Long column, while window_size below is Integer, so their getters cast to different types.
	 */
	@Column(name = "transfer_bytes_window", type = Type.Long)
	private static final Object TRANSFER_BYTES_WINDOW = new Object();
	@Column(name = "window_size", type = Type.Integer)
	private static final Object WINDOW_SIZE = new Object();
	/**
	 * Boolean column read back with a Boolean cast by getIsStreams.
	 */
	@Column(name = "is_streams", type = Type.Boolean)
	private static final Object IS_STREAMS = new Object();
	/**
	 * Plain String column, kept apart from host.
	 */
	@Column(name = "hosts_alias", type = Type.String)
	private static final Object HOSTS_ALIAS = new Object();
	/**
	 * Integer column with no conversion, unlike the Boolean is_streams above.
	 */
	@Column(name = "active_streams", type = Type.Integer)
	private static final Object ACTIVE_STREAMS = new Object();
	@Column(name = "token", type = Type.String)
	private static final Object TOKEN = new Object();

	/**
	 * <b>Methods getters/setters</b>
	 */
	public Integer getSecsElapsed() {
		// Casts to Integer to match the column's Integer type; the other plain getters do the same
		// with their own types.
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


	public Long getTransferSize() {
		return (Long) get(TRANSFER_SIZE);
	}
	/**
	 * Writes the transfer_size column.
	 */
	public void setTransferSize(Long transferSize) {
		set(TRANSFER_SIZE, transferSize);
	}


	public NetDirection getMethod() {
		// Rebuilds the value with NetDirection.fromParcel from the integer that setMethod wrote.
		return NetDirection.fromParcel((Integer) get(METHOD));
	}
	/**
	 * Stores NetDirection.toParcel(method), the form getMethod expects to read.
	 */
	public void setMethod(NetDirection method) {
		set(METHOD, NetDirection.toParcel(method));
	}


	public TaskStatus getAccessStatus() {
		// Converts the stored code with TaskStatus.fromInteger; setAccessStatus writes it with
		// TaskStatus.toInt.
		return TaskStatus.fromInteger((Integer) get(ACCESS_STATUS));
	}
	public void setAccessStatus(TaskStatus accessStatus) {
		set(ACCESS_STATUS, TaskStatus.toInt(accessStatus));
	}

	/**
	 * Plain Integer with no status conversion, unlike getAccessStatus just above.
	 */
	public Integer getAccessTime() {
		return (Integer) get(ACCESS_TIME);
	}

	public void setAccessTime(Integer accessTime) {
		set(ACCESS_TIME, accessTime);
	}


	public Integer getTransferTime() {
		return (Integer) get(TRANSFER_TIME);
	}
	public void setTransferTime(Integer transferTime) {
		set(TRANSFER_TIME, transferTime);
	}


	/**
	 * Same code conversion as getAccessStatus, applied to transfer_status.
	 */
	public TaskStatus getTransferStatus() {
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
	
	
	public Integer getTaskGroup() {
		return (Integer) get(TASK_GROUP);
	}

	public void setTaskGroup(Integer taskGroup) {
		set(TASK_GROUP, taskGroup);
	}


	public String getToken() {
		return (String) get(TOKEN);
	}

	public void setToken(String token) {
		set(TOKEN, token);
	}


	/**
	 * Casts to Long because transfer_bytes_window is declared as a Long column.
	 */
	public Long getTransferBytesWindow() {
		return (Long) get(TRANSFER_BYTES_WINDOW);
	}
	public void setTransferBytesWindow(Long transferBytesWindow) {
		set(TRANSFER_BYTES_WINDOW, transferBytesWindow);
	}


	public Integer getWindowSize() {
		return (Integer) get(WINDOW_SIZE);
	}
	public void setWindowSize(Integer windowSize) {
		set(WINDOW_SIZE, windowSize);
	}


	/**
	 * Returns the Boolean as stored, without conversion.
	 */
	public Boolean getIsStreams() {
		return (Boolean) get(IS_STREAMS);
	}
	public void setIsStreams(Boolean isStreams) {
		set(IS_STREAMS, isStreams);
	}


	/**
	 * Returns the hosts_alias string as stored.
	 */
	public String getHostsAlias() {
		return (String) get(HOSTS_ALIAS);
	}
	public void setHostsAlias(String hostsAlias) {
		set(HOSTS_ALIAS, hostsAlias);
	}


	/**
	 * Returns the active_streams count as stored, with an Integer cast.
	 */
	public Integer getActiveStreams() {
		return (Integer) get(ACTIVE_STREAMS);
	}
	public void setActiveStreams(Integer activeStreams) {
		set(ACTIVE_STREAMS, activeStreams);
	}
	
}

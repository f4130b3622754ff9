/*
 * Maps one web-browsing measurement row onto persistence columns: each private static marker
 * object carries a @Column annotation giving a column name and type, and the typed getters and
 * setters pass that marker to the inherited get and set to read or write its value. The two status
 * columns are stored as integers and converted through TaskStatus on the way in and out. Every
 * other column is passed through unchanged as an Integer or a String.
 */
package ch.dorlevan.nxdroid.core.persistence.logentities;

import ch.dorlevan.nxdroid.core.model.TaskStatus;
import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class LogWebBrowsing extends Entity {

	/**
	 * The marker objects hold no data themselves; each new Object() is a distinct instance, so it
	 * serves only as the key under which get and set find this column's value. secs_elapsed and
	 * session_id are the only two columns with primaryKey = true.
	 */
	@Column(name = "secs_elapsed", type = Column.Type.Integer, primaryKey = true)
	private static final Object SECS_ELAPSED = new Object();

	@Column(name = "session_id", type = Column.Type.Integer, primaryKey = true)
	private static final Object SESSION_ID = new Object();

	@Column(name = "task_id", type = Column.Type.Integer)
	private static final Object TASK_ID = new Object();

	@Column(name = "repetition", type = Column.Type.Integer)
	private static final Object REPETITION = new Object();

	@Column(name = "url", type = Column.Type.String)
	private static final Object URL = new Object();

	@Column(name = "connection_status", type = Column.Type.Integer)
	private static final Object CONNECTION_STATUS = new Object();

	@Column(name = "connection_delay", type = Column.Type.Integer)
	private static final Object CONNECTION_DELAY = new Object();

	@Column(name = "transfer_status", type = Column.Type.Integer)
	private static final Object TRANSFER_STATUS = new Object();

	@Column(name = "transfer_duration", type = Column.Type.Integer)
	private static final Object TRANSFER_DURATION = new Object();

	@Column(name = "jitter", type = Column.Type.Integer)
	private static final Object JITTER = new Object();

	/**
	 * The column name is spelled jitterRepetitions exactly as written here, so anything that
	 * queries the table by name must use that spelling.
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

	@Column(name = "token", type = Column.Type.String)
	private static final Object TOKEN = new Object();

	/**
	 * Each getter casts whatever get returns, so a value stored under a marker must match the
	 * declared type or the cast throws ClassCastException. A null from get passes through the cast
	 * as null.
	 */
	public Integer getActivityEnds() {
		return (Integer) get(ACTIVITY_ENDS);
	}

	public Integer getActivityStarts() {
		return (Integer) get(ACTIVITY_STARTS);
	}

	public Integer getConnectionDelay() {
		return (Integer) get(CONNECTION_DELAY);
	}

	/**
	 * The stored integer is turned back into a TaskStatus by fromInteger, paired with the toInt
	 * used in setConnectionStatus, so the two must agree on the numbering.
	 */
	public TaskStatus getConnectionStatus() {
		return TaskStatus.fromInteger((Integer) get(CONNECTION_STATUS));
	}

	public Integer getJitter() {
		return (Integer) get(JITTER);
	}

	public Integer getJitterRepetitions() {
		return (Integer) get(JITTER_REPETITIONS);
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

	public Integer getTaskGroup() {
		return (Integer) get(TASK_GROUP);
	}

	public Integer getTaskId() {
		return (Integer) get(TASK_ID);
	}

	public String getToken() {
		return (String) get(TOKEN);
	}

	public Integer getTransferDuration() {
		return (Integer) get(TRANSFER_DURATION);
	}

	public TaskStatus getTransferStatus() {
		return TaskStatus.fromInteger((Integer) get(TRANSFER_STATUS));
	}

	public String getUrl() {
		return (String) get(URL);
	}

	public void setActivityEnds(Integer activityEnds) {
		set(ACTIVITY_ENDS, activityEnds);
	}

	public void setActivityStarts(Integer activityStarts) {
		set(ACTIVITY_STARTS, activityStarts);
	}

	public void setConnectionDelay(Integer connectionDelay) {
		set(CONNECTION_DELAY, connectionDelay);
	}

	/**
	 * The status is stored as an int via TaskStatus.toInt to match the Integer column type;
	 * getConnectionStatus reads it back through fromInteger.
	 */
	public void setConnectionStatus(TaskStatus connectionStatus) {
		set(CONNECTION_STATUS, TaskStatus.toInt(connectionStatus));
	}

	public void setJitter(Integer jitter) {
		set(JITTER, jitter);
	}

	public void setJitterRepetitions(Integer jitterRepetitions) {
		set(JITTER_REPETITIONS, jitterRepetitions);
	}

	public void setRepetition(Integer repetition) {
		set(REPETITION, repetition);
	}

	public void setRepetitions(Integer repetitions) {
		set(REPETITIONS, repetitions);
	}

	/**
	 * Together with session_id, this is one of the two columns marked as primary key.
	 */
	public void setSecsElapsed(Integer secsElapsed) {
		set(SECS_ELAPSED, secsElapsed);
	}

	public void setSessionId(Integer sessionId) {
		set(SESSION_ID, sessionId);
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

	public void setTransferDuration(Integer transferDuration) {
		set(TRANSFER_DURATION, transferDuration);
	}

	/**
	 * Uses the same integer encoding as the connection status, and getTransferStatus reads it back
	 * through fromInteger.
	 */
	public void setTransferStatus(TaskStatus transferStatus) {
		set(TRANSFER_STATUS, TaskStatus.toInt(transferStatus));
	}

	public void setUrl(String url) {
		set(URL, url);
	}

}

/*
 * Holds one row of a video streaming log as typed accessors over the generic Entity store, keyed
 * by secs_elapsed together with session_id. Each column is a private static @Column key handed to
 * the inherited get or set. Two status columns, access and transfer, go through TaskStatus
 * conversion in both directions. The buffering time and timestamp fields are kept as strings that
 * the entity never parses. Every other column is a plain Integer or String, stored and returned as
 * given.
 */
package ch.dorlevan.nxdroid.core.persistence.logentities;

import ch.dorlevan.nxdroid.core.model.TaskStatus;
import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class LogVideoStreaming extends Entity {
	
	// Entity keys
	@Column(name = "secs_elapsed", primaryKey = true, type = Column.Type.Integer)
	private static final Object SECS_ELAPSED = new Object();
	/**
	 * Paired with secs_elapsed above as the primary key, so a row is identified by both values
	 * together.
	 */
	@Column(name = "session_id", primaryKey = true, type = Column.Type.Integer)
	private static final Object SESSION_ID = new Object();
	@Column(name = "task_id", type = Column.Type.Integer)
	private static final Object TASK_ID = new Object();
	@Column(name = "repetition", type = Column.Type.Integer)
	private static final Object REPETITION = new Object();
	@Column(name = "video_id", type = Column.Type.String)
	private static final Object VIDEO_ID = new Object();
	/**
	 * The column name string is acces_status. That spelling, not the constant's name, is what the
	 * annotation records for this key.
	 */
	@Column(name = "acces_status", type = Column.Type.Integer)
	private static final Object ACCESS_STATUS = new Object();
	@Column(name = "access_time", type = Column.Type.Integer)
	private static final Object ACCESS_TIME = new Object();
	@Column(name = "transfer_status", type = Column.Type.Integer)
	private static final Object TRANSFER_STATUS = new Object();
	@Column(name = "transfer_duration", type = Column.Type.Integer)
	private static final Object TRANSFER_DURATION = new Object();
	@Column(name = "initial_buffering", type = Column.Type.Integer)
	private static final Object INITIAL_BUFFERING = new Object();
	@Column(name = "video_playing_time", type = Column.Type.Integer)
	private static final Object VIDEO_PLAYING_TIME = new Object();
	/**
	 * number_of_buffering_periods is an Integer, while the buffering time and timestamps below are
	 * strings. The entity does not tie this count to how many entries those strings hold.
	 */
	@Column(name = "number_of_buffering_periods", type = Column.Type.Integer)
	private static final Object NUM_BUFFERING_PERIODS = new Object();
	/**
	 * buffering_time is typed String rather than Integer, so getBufferingTime returns the text as
	 * written, and any numbers inside it must be parsed by the caller.
	 */
	@Column(name = "buffering_time", type = Column.Type.String)
	private static final Object BUFFERING_TIME = new Object();
	@Column(name = "buffering_timestamps", type = Column.Type.String)
	private static final Object BUFFERING_TIMESTAMPS = new Object();
	@Column(name = "error_cause", type = Column.Type.String)
	private static final Object ERROR_CAUSE = new Object();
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
	
	
	
	// DATA ACCESS METHODS
	
	public TaskStatus getAccessStatus() {
		// Casts the stored column to Integer and maps it through TaskStatus.fromInteger.
		// setAccessStatus writes TaskStatus.toInt, so the two round-trip through the same integer
		// mapping.
		return TaskStatus.fromInteger( (Integer) get(ACCESS_STATUS) );
	}

	public Integer getAccessTime() {
		// Plain cast of the stored value: null stays null, and a value of another type throws
		// ClassCastException. The same holds for every non-status getter in this class.
		return (Integer) get(ACCESS_TIME);
	}

	public Integer getActivityEnds() {
		return (Integer) get(ACTIVITY_ENDS);
	}

	public Integer getActivityStarts() {
		return (Integer) get(ACTIVITY_STARTS);
	}

	public String getBufferingTime() {
		return (String) get(BUFFERING_TIME);
	}

	public String getBufferingTimestamps() {
		return (String) get(BUFFERING_TIMESTAMPS);
	}

	public String getErrorCause() {
		return (String) get(ERROR_CAUSE);
	}

	public Integer getInitialBuffering() {
		return (Integer) get(INITIAL_BUFFERING);
	}

	public Integer getNumBufferingPeriods() {
		return (Integer) get(NUM_BUFFERING_PERIODS);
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
		// Transfer status uses the same TaskStatus integer mapping as access status but has its
		// own column, so the two can hold different values within one row.
		return TaskStatus.fromInteger( (Integer) get(TRANSFER_STATUS) );
	}

	public String getVideoID() {
		return (String) get(VIDEO_ID);
	}

	public Integer getVideoPlayingTime() {
		return (Integer) get(VIDEO_PLAYING_TIME);
	}
	
	
	
	
	// DATA SET METHODS

	public void setAccessStatus(TaskStatus status) {
		set(ACCESS_STATUS, TaskStatus.toInt(status));
	}

	/**
	 * Setters store their argument unchanged; no column in this class gets a range, null or format
	 * check.
	 */
	public void setAccessTime(Integer accessTime) {
		set(ACCESS_TIME, accessTime);
	}

	public void setActivityEnds(Integer activityEnds) {
		set(ACTIVITY_ENDS, activityEnds);
	}

	public void setActivityStarts(Integer activityStarts) {
		set(ACTIVITY_STARTS, activityStarts);
	}

	public void setBufferingTime(String bufferingTime) {
		set(BUFFERING_TIME, bufferingTime);
	}

	public void setBufferingTimestamps(String bufferingTimestamps) {
		set(BUFFERING_TIMESTAMPS, bufferingTimestamps);
	}

	public void setErrorCause(String errorCause) {
		set(ERROR_CAUSE, errorCause);
	}

	public void setInitialBuffering(Integer initialBuffering) {
		set(INITIAL_BUFFERING, initialBuffering);
	}

	public void setNumBufferingPeriods(Integer numBufferingPeriods) {
		set(NUM_BUFFERING_PERIODS, numBufferingPeriods);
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
	 * Stores TaskStatus.toInt of the argument, the integer form that getTransferStatus casts back
	 * to Integer before converting.
	 */
	public void setTransferStatus(TaskStatus status) {
		set(TRANSFER_STATUS, TaskStatus.toInt(status));
	}

	public void setVideoID(String videoID) {
		set(VIDEO_ID, videoID);
	}

	public void setVideoPlayingTime(Integer videoPlayingTime) {
		set(VIDEO_PLAYING_TIME, videoPlayingTime);
	}
	

}

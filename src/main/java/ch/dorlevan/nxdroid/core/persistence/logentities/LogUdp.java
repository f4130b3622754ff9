/*
 * Holds one row of a UDP test log as typed accessors over the generic Entity store, keyed by
 * secs_elapsed together with session_id. The columns cover host, port and packet parameters,
 * results such as packets sent and received, average latency and jitter, and bookkeeping such as
 * repetition, task group and token. Each accessor passes a private static @Column key to the
 * inherited get or set. Status is the only field converted between TaskStatus and an integer.
 * Latency and jitter are the only Double columns.
 */
package ch.dorlevan.nxdroid.core.persistence.logentities;

import ch.dorlevan.nxdroid.core.model.TaskStatus;
import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class LogUdp extends Entity {

// Entity keys
@Column(name = "secs_elapsed", primaryKey = true, type = Column.Type.Integer)
private static final Object SECS_ELAPSED = new Object();
/**
 * Paired with secs_elapsed as the primary key; neither column is marked as a key on its own.
 */
@Column(name = "session_id", primaryKey = true, type = Column.Type.Integer)
private static final Object SESSION_ID = new Object();
@Column(name = "task_id", type = Column.Type.Integer)
private static final Object TASK_ID = new Object();
@Column(name = "repetition", type = Column.Type.Integer)
private static final Object REPETITION = new Object();
/**
 * repetition_duration is an Integer column separate from repetition and repetitions. The entity
 * stores all three independently and never checks one against another.
 */
@Column(name = "repetition_duration", type = Column.Type.Integer)
private static final Object REPETITION_DURATION = new Object();
@Column(name = "host", type = Column.Type.String)
private static final Object HOST = new Object();
@Column(name = "port", type = Column.Type.Integer)
private static final Object PORT = new Object();
@Column(name = "number_packets", type = Column.Type.Integer)
private static final Object NUMBER_PACKETS = new Object();
/**
 * The packet parameters are plain Integers. This class fixes no units for them, so whoever writes
 * the row and whoever reads it must agree on units.
 */
@Column(name = "packet_size", type = Column.Type.Integer)
private static final Object PACKET_SIZE = new Object();
@Column(name = "packet_timeout", type = Column.Type.Integer)
private static final Object PACKET_TIMEOUT = new Object();
@Column(name = "packet_interval", type = Column.Type.Integer)
private static final Object PACKET_INTERVAL = new Object();
@Column(name = "status", type = Column.Type.Integer)
private static final Object STATUS = new Object();
/**
 * packets_sent and packets_received are independent counters. Nothing here enforces received not
 * exceeding sent, or derives a loss figure from them.
 */
@Column(name = "packets_sent", type = Column.Type.Integer)
private static final Object PACKETS_SENT = new Object();
@Column(name = "packets_received", type = Column.Type.Integer)
private static final Object PACKETS_RECEIVED = new Object();
/**
 * Read back through a cast to Double. Storing a Float or an Integer under this key or under JITTER
 * would make the getter throw ClassCastException.
 */
@Column(name = "latency_avg", type = Column.Type.Double)
private static final Object LATENCY_AVG = new Object();
@Column(name = "jitter", type = Column.Type.Double)
private static final Object JITTER = new Object();
@Column(name = "repetitions", type = Column.Type.Integer)
private static final Object REPETITIONS = new Object();
/**
 * activity_starts and activity_ends are Integer columns, so any value written to them must fit in
 * 32 bits.
 */
@Column(name = "activity_starts", type = Column.Type.Integer)
private static final Object ACTIVITY_STARTS = new Object();
@Column(name = "activity_ends", type = Column.Type.Integer)
private static final Object ACTIVITY_ENDS = new Object();
@Column(name = "task_group", type = Column.Type.Integer)
private static final Object TASK_GROUP = new Object();
@Column(name = "token", type = Column.Type.String)
private static final Object TOKEN = new Object();


// DATA ACCESS METHODS

public Integer getActivityEnds() {
	// Returns the stored value cast to Integer. A null stays null, and a value of another type
	// throws ClassCastException. Every plain getter below behaves the same way.
	return (Integer) get(ACTIVITY_ENDS);
}

public Integer getActivityStarts() {
	return (Integer) get(ACTIVITY_STARTS);
}

public String getHost() {
	return (String) get(HOST);
}

public Double getJitter() {
	return (Double) get(JITTER);
}

public Double getLatencyAvg() {
	return (Double) get(LATENCY_AVG);
}

public Integer getNumberPackets() {
	return (Integer) get(NUMBER_PACKETS);
}

public Integer getPacketInterval() {
	return (Integer) get(PACKET_INTERVAL);
}

public Integer getPacketSize() {
	return (Integer) get(PACKET_SIZE);
}

public Integer getPacketTimeout() {
	return (Integer) get(PACKET_TIMEOUT);
}

public Integer getPacketsReceived() {
	return (Integer) get(PACKETS_RECEIVED);
}

public Integer getPacketsSent() {
	return (Integer) get(PACKETS_SENT);
}

public Integer getPort() {
	return (Integer) get(PORT);
}

public Integer getRepetition() {
	return (Integer) get(REPETITION);
}

public Integer getRepetitionDuration() {
	return (Integer) get(REPETITION_DURATION);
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

public TaskStatus getStatus() {
	// Reads the raw integer and maps it with TaskStatus.fromInteger. This is the reverse direction
	// of setStatus.
	return TaskStatus.fromInteger( (Integer) get(STATUS) );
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

public void setJitter(Double jitter) {
	set(JITTER, jitter);
}

public void setLatencyAvg(Double latencyAvg) {
	set(LATENCY_AVG, latencyAvg);
}

public void setNumberPackets(Integer numberPackets) {
	set(NUMBER_PACKETS, numberPackets);
}

public void setPacketInterval(Integer packetInterval) {
	set(PACKET_INTERVAL, packetInterval);
}

public void setPacketSize(Integer packetSize) {
	set(PACKET_SIZE, packetSize);
}

public void setPacketTimeout(Integer packetTimeout) {
	set(PACKET_TIMEOUT, packetTimeout);
}

public void setPacketsReceived(Integer packetsReceived) {
	set(PACKETS_RECEIVED, packetsReceived);
}

public void setPacketsSent(Integer packetsSent) {
	set(PACKETS_SENT, packetsSent);
}

public void setPort(Integer port) {
	set(PORT, port);
}

public void setRepetition(Integer repetition) {
	set(REPETITION, repetition);
}

public void setRepetitionDuration(Integer repetitionDuration) {
	set(REPETITION_DURATION, repetitionDuration);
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

/**
 * Stores the integer form, not the TaskStatus itself, which is why getStatus casts to Integer
 * before converting.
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

package ch.dorlevan.nxdroid.core.persistence.logentities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * The TCP figures of a session, summed up over its captures: connections, packet loss, receive windows and round trip times.
 */
public class LogTcpReport extends Entity {

	@Column(primaryKey = true, name = "session_id", type = Column.Type.Integer)
	public static final Object SESSION_ID = new Object();

	@Column(name = "total_connections", type = Column.Type.Long)
	public static final Object TOTAL_CONNECTIONS = new Object();

	@Column(name = "total_packets", type = Column.Type.Long)
	public static final Object TOTAL_PACKETS = new Object();

	@Column(name = "pl_acc_up_value", type = Column.Type.Long)
	public static final Object PL_ACC_UP_VALUE = new Object();

	@Column(name = "pl_acc_up_total_packets", type = Column.Type.Long)
	public static final Object PL_ACC_UP_TOTAL_PACKETS = new Object();

	@Column(name = "pl_acc_down_value", type = Column.Type.Long)
	public static final Object PL_ACC_DOWN_VALUE = new Object();

	@Column(name = "pl_acc_down_total_packets", type = Column.Type.Long)
	public static final Object PL_ACC_DOWN_TOTAL_PACKETS = new Object();

	@Column(name = "rw_acc_up_values", type = Column.Type.Long)
	public static final Object RW_ACC_UP_VALUES = new Object();

	@Column(name = "rw_acc_up_total_packets", type = Column.Type.Long)
	public static final Object RW_ACC_UP_TOTAL_PACKETS = new Object();

	@Column(name = "rw_acc_down_values", type = Column.Type.Long)
	public static final Object RW_ACC_DOWN_VALUES = new Object();

	@Column(name = "rw_acc_down_total_packets", type = Column.Type.Long)
	public static final Object RW_ACC_DOWN_TOTAL_PACKETS = new Object();

	@Column(name = "rtt_acc_up_values", type = Column.Type.Long)
	public static final Object RTT_ACC_UP_VALUES = new Object();

	@Column(name = "rtt_up_total", type = Column.Type.Long)
	public static final Object RTT_UP_TOTAL = new Object();

	@Column(name = "rw_up_min", type = Column.Type.Long)
	public static final Object RW_UP_MIN = new Object();

	@Column(name = "rw_up_max", type = Column.Type.Long)
	public static final Object RW_UP_MAX = new Object();

	@Column(name = "rw_down_min", type = Column.Type.Long)
	public static final Object RW_DOWN_MIN = new Object();

	@Column(name = "rw_down_max", type = Column.Type.Long)
	public static final Object RW_DOWN_MAX = new Object();

	@Column(name = "rtt_up_min", type = Column.Type.Long)
	public static final Object RTT_UP_MIN = new Object();

	@Column(name = "rtt_up_max", type = Column.Type.Long)
	public static final Object RTT_UP_MAX = new Object();

	@Column(name = "mss_req_max_value", type = Column.Type.Long)
	public static final Object MSS_REQ_MAX_VALUE = new Object();

	public Integer getSessionId() {
		return (Integer) this.get(SESSION_ID);
	}

	public void setSessionId(Integer value) {
		this.set(SESSION_ID, value);
	}

	public Long getTotalConnections() {
		return (Long) this.get(TOTAL_CONNECTIONS);
	}

	public void setTotalConnections(Long value) {
		this.set(TOTAL_CONNECTIONS, value);
	}

	public void setTotalConnections(long value) {
		this.set(TOTAL_CONNECTIONS, Long.valueOf(value));
	}

	/**
	 * Adds to the stored value; an unset value counts as 0.
	 */
	public void addTotalConnections(long value) {
		Long old = (Long) this.get(TOTAL_CONNECTIONS);
		this.set(TOTAL_CONNECTIONS, Long.valueOf((old != null ? old : 0) + value));
	}

	public Long getTotalPackets() {
		return (Long) this.get(TOTAL_PACKETS);
	}

	public void setTotalPackets(Long value) {
		this.set(TOTAL_PACKETS, value);
	}

	public void setTotalPackets(long value) {
		this.set(TOTAL_PACKETS, Long.valueOf(value));
	}

	/**
	 * Adds to the stored value; an unset value counts as 0.
	 */
	public void addTotalPackets(long value) {
		Long old = (Long) this.get(TOTAL_PACKETS);
		this.set(TOTAL_PACKETS, Long.valueOf((old != null ? old : 0) + value));
	}

	public Long getPlAccUpValue() {
		return (Long) this.get(PL_ACC_UP_VALUE);
	}

	public void setPlAccUpValue(Long value) {
		this.set(PL_ACC_UP_VALUE, value);
	}

	public void setPlAccUpValue(long value) {
		this.set(PL_ACC_UP_VALUE, Long.valueOf(value));
	}

	/**
	 * Adds to the stored value; an unset value counts as 0.
	 */
	public void addPlAccUpValue(long value) {
		Long old = (Long) this.get(PL_ACC_UP_VALUE);
		this.set(PL_ACC_UP_VALUE, Long.valueOf((old != null ? old : 0) + value));
	}

	public Long getPlAccUpTotalPackets() {
		return (Long) this.get(PL_ACC_UP_TOTAL_PACKETS);
	}

	public void setPlAccUpTotalPackets(Long value) {
		this.set(PL_ACC_UP_TOTAL_PACKETS, value);
	}

	public void setPlAccUpTotalPackets(long value) {
		this.set(PL_ACC_UP_TOTAL_PACKETS, Long.valueOf(value));
	}

	/**
	 * Adds to the stored value; an unset value counts as 0.
	 */
	public void addPlAccUpTotalPackets(long value) {
		Long old = (Long) this.get(PL_ACC_UP_TOTAL_PACKETS);
		this.set(PL_ACC_UP_TOTAL_PACKETS, Long.valueOf((old != null ? old : 0) + value));
	}

	public Long getPlAccDownValue() {
		return (Long) this.get(PL_ACC_DOWN_VALUE);
	}

	public void setPlAccDownValue(Long value) {
		this.set(PL_ACC_DOWN_VALUE, value);
	}

	public void setPlAccDownValue(long value) {
		this.set(PL_ACC_DOWN_VALUE, Long.valueOf(value));
	}

	/**
	 * Adds to the stored value; an unset value counts as 0.
	 */
	public void addPlAccDownValue(long value) {
		Long old = (Long) this.get(PL_ACC_DOWN_VALUE);
		this.set(PL_ACC_DOWN_VALUE, Long.valueOf((old != null ? old : 0) + value));
	}

	public Long getPlAccDownTotalPackets() {
		return (Long) this.get(PL_ACC_DOWN_TOTAL_PACKETS);
	}

	public void setPlAccDownTotalPackets(Long value) {
		this.set(PL_ACC_DOWN_TOTAL_PACKETS, value);
	}

	public void setPlAccDownTotalPackets(long value) {
		this.set(PL_ACC_DOWN_TOTAL_PACKETS, Long.valueOf(value));
	}

	/**
	 * Adds to the stored value; an unset value counts as 0.
	 */
	public void addPlAccDownTotalPackets(long value) {
		Long old = (Long) this.get(PL_ACC_DOWN_TOTAL_PACKETS);
		this.set(PL_ACC_DOWN_TOTAL_PACKETS, Long.valueOf((old != null ? old : 0) + value));
	}

	public Long getRwAccUpValues() {
		return (Long) this.get(RW_ACC_UP_VALUES);
	}

	public void setRwAccUpValues(Long value) {
		this.set(RW_ACC_UP_VALUES, value);
	}

	public void setRwAccUpValues(long value) {
		this.set(RW_ACC_UP_VALUES, Long.valueOf(value));
	}

	/**
	 * Adds to the stored value; an unset value counts as 0.
	 */
	public void addRwAccUpValues(long value) {
		Long old = (Long) this.get(RW_ACC_UP_VALUES);
		this.set(RW_ACC_UP_VALUES, Long.valueOf((old != null ? old : 0) + value));
	}

	public Long getRwAccUpTotalPackets() {
		return (Long) this.get(RW_ACC_UP_TOTAL_PACKETS);
	}

	public void setRwAccUpTotalPackets(Long value) {
		this.set(RW_ACC_UP_TOTAL_PACKETS, value);
	}

	public void setRwAccUpTotalPackets(long value) {
		this.set(RW_ACC_UP_TOTAL_PACKETS, Long.valueOf(value));
	}

	/**
	 * Adds to the stored value; an unset value counts as 0.
	 */
	public void addRwAccUpTotalPackets(long value) {
		Long old = (Long) this.get(RW_ACC_UP_TOTAL_PACKETS);
		this.set(RW_ACC_UP_TOTAL_PACKETS, Long.valueOf((old != null ? old : 0) + value));
	}

	public Long getRwAccDownValues() {
		return (Long) this.get(RW_ACC_DOWN_VALUES);
	}

	public void setRwAccDownValues(Long value) {
		this.set(RW_ACC_DOWN_VALUES, value);
	}

	public void setRwAccDownValues(long value) {
		this.set(RW_ACC_DOWN_VALUES, Long.valueOf(value));
	}

	/**
	 * Adds to the stored value; an unset value counts as 0.
	 */
	public void addRwAccDownValues(long value) {
		Long old = (Long) this.get(RW_ACC_DOWN_VALUES);
		this.set(RW_ACC_DOWN_VALUES, Long.valueOf((old != null ? old : 0) + value));
	}

	public Long getRwAccDownTotalPackets() {
		return (Long) this.get(RW_ACC_DOWN_TOTAL_PACKETS);
	}

	public void setRwAccDownTotalPackets(Long value) {
		this.set(RW_ACC_DOWN_TOTAL_PACKETS, value);
	}

	public void setRwAccDownTotalPackets(long value) {
		this.set(RW_ACC_DOWN_TOTAL_PACKETS, Long.valueOf(value));
	}

	/**
	 * Adds to the stored value; an unset value counts as 0.
	 */
	public void addRwAccDownTotalPackets(long value) {
		Long old = (Long) this.get(RW_ACC_DOWN_TOTAL_PACKETS);
		this.set(RW_ACC_DOWN_TOTAL_PACKETS, Long.valueOf((old != null ? old : 0) + value));
	}

	public Long getRttAccUpValues() {
		return (Long) this.get(RTT_ACC_UP_VALUES);
	}

	public void setRttAccUpValues(Long value) {
		this.set(RTT_ACC_UP_VALUES, value);
	}

	public void setRttAccUpValues(long value) {
		this.set(RTT_ACC_UP_VALUES, Long.valueOf(value));
	}

	/**
	 * Adds to the stored value; an unset value counts as 0.
	 */
	public void addRttAccUpValues(long value) {
		Long old = (Long) this.get(RTT_ACC_UP_VALUES);
		this.set(RTT_ACC_UP_VALUES, Long.valueOf((old != null ? old : 0) + value));
	}

	public Long getRttUpTotal() {
		return (Long) this.get(RTT_UP_TOTAL);
	}

	public void setRttUpTotal(Long value) {
		this.set(RTT_UP_TOTAL, value);
	}

	public void setRttUpTotal(long value) {
		this.set(RTT_UP_TOTAL, Long.valueOf(value));
	}

	/**
	 * Adds to the stored value; an unset value counts as 0.
	 */
	public void addRttUpTotal(long value) {
		Long old = (Long) this.get(RTT_UP_TOTAL);
		this.set(RTT_UP_TOTAL, Long.valueOf((old != null ? old : 0) + value));
	}

	public Long getRwUpMin() {
		return (Long) this.get(RW_UP_MIN);
	}

	public void setRwUpMin(Long value) {
		this.set(RW_UP_MIN, value);
	}

	public void setRwUpMin(long value) {
		this.set(RW_UP_MIN, Long.valueOf(value));
	}

	public Long getRwUpMax() {
		return (Long) this.get(RW_UP_MAX);
	}

	public void setRwUpMax(Long value) {
		this.set(RW_UP_MAX, value);
	}

	public void setRwUpMax(long value) {
		this.set(RW_UP_MAX, Long.valueOf(value));
	}

	public Long getRwDownMin() {
		return (Long) this.get(RW_DOWN_MIN);
	}

	public void setRwDownMin(Long value) {
		this.set(RW_DOWN_MIN, value);
	}

	public void setRwDownMin(long value) {
		this.set(RW_DOWN_MIN, Long.valueOf(value));
	}

	public Long getRwDownMax() {
		return (Long) this.get(RW_DOWN_MAX);
	}

	public void setRwDownMax(Long value) {
		this.set(RW_DOWN_MAX, value);
	}

	public void setRwDownMax(long value) {
		this.set(RW_DOWN_MAX, Long.valueOf(value));
	}

	public Long getRttUpMin() {
		return (Long) this.get(RTT_UP_MIN);
	}

	public void setRttUpMin(Long value) {
		this.set(RTT_UP_MIN, value);
	}

	public void setRttUpMin(long value) {
		this.set(RTT_UP_MIN, Long.valueOf(value));
	}

	public Long getRttUpMax() {
		return (Long) this.get(RTT_UP_MAX);
	}

	public void setRttUpMax(Long value) {
		this.set(RTT_UP_MAX, value);
	}

	public void setRttUpMax(long value) {
		this.set(RTT_UP_MAX, Long.valueOf(value));
	}

	public Long getMssReqMaxValue() {
		return (Long) this.get(MSS_REQ_MAX_VALUE);
	}

	public void setMssReqMaxValue(Long value) {
		this.set(MSS_REQ_MAX_VALUE, value);
	}

	public void setMssReqMaxValue(long value) {
		this.set(MSS_REQ_MAX_VALUE, Long.valueOf(value));
	}

}

package ch.dorlevan.nxdroid.core.persistence.logentities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * The summary of a part of a session for one location block: seconds per technology, traffic, signal sums, calls and events.
 */
public class LogLocationSummary extends Entity {

	@Column(primaryKey = true, name = "key", type = Column.Type.String)
	public static final Object KEY = new Object();

	@Column(name = "part", type = Column.Type.Integer)
	public static final Object PART = new Object();

	@Column(name = "sec2g", type = Column.Type.Integer)
	public static final Object SEC2G = new Object();

	@Column(name = "sec3g", type = Column.Type.Integer)
	public static final Object SEC3G = new Object();

	@Column(name = "sec4g", type = Column.Type.Integer)
	public static final Object SEC4G = new Object();

	@Column(name = "sec2g_traffic", type = Column.Type.Integer)
	public static final Object SEC2G_TRAFFIC = new Object();

	@Column(name = "sec3g_traffic", type = Column.Type.Integer)
	public static final Object SEC3G_TRAFFIC = new Object();

	@Column(name = "sec4g_traffic", type = Column.Type.Integer)
	public static final Object SEC4G_TRAFFIC = new Object();

	@Column(name = "sec2g_traffic_activity", type = Column.Type.Integer)
	public static final Object SEC2G_TRAFFIC_ACTIVITY = new Object();

	@Column(name = "sec3g_traffic_activity", type = Column.Type.Integer)
	public static final Object SEC3G_TRAFFIC_ACTIVITY = new Object();

	@Column(name = "sec4g_traffic_activity", type = Column.Type.Integer)
	public static final Object SEC4G_TRAFFIC_ACTIVITY = new Object();

	@Column(name = "sec3g_ec_io", type = Column.Type.Integer)
	public static final Object SEC3G_EC_IO = new Object();

	@Column(name = "sec4g_rsrq", type = Column.Type.Integer)
	public static final Object SEC4G_RSRQ = new Object();

	@Column(name = "user_events", type = Column.Type.Integer)
	public static final Object USER_EVENTS = new Object();

	@Column(name = "user_events_precise", type = Column.Type.Integer)
	public static final Object USER_EVENTS_PRECISE = new Object();

	@Column(name = "located_events", type = Column.Type.Integer)
	public static final Object LOCATED_EVENTS = new Object();

	@Column(name = "located_events_precise", type = Column.Type.Integer)
	public static final Object LOCATED_EVENTS_PRECISE = new Object();

	@Column(name = "total_call_setup", type = Column.Type.Integer)
	public static final Object TOTAL_CALL_SETUP = new Object();

	@Column(name = "total_call_setup_precise", type = Column.Type.Integer)
	public static final Object TOTAL_CALL_SETUP_PRECISE = new Object();

	@Column(name = "throughput_down_tasks", type = Column.Type.Integer)
	public static final Object THROUGHPUT_DOWN_TASKS = new Object();

	@Column(name = "calls_started_moc", type = Column.Type.Integer)
	public static final Object CALLS_STARTED_MOC = new Object();

	@Column(name = "calls_started_moc_precise", type = Column.Type.Integer)
	public static final Object CALLS_STARTED_MOC_PRECISE = new Object();

	@Column(name = "calls_started_mtc", type = Column.Type.Integer)
	public static final Object CALLS_STARTED_MTC = new Object();

	@Column(name = "calls_started_mtc_precise", type = Column.Type.Integer)
	public static final Object CALLS_STARTED_MTC_PRECISE = new Object();

	@Column(name = "calls_ended_moc", type = Column.Type.Integer)
	public static final Object CALLS_ENDED_MOC = new Object();

	@Column(name = "calls_ended_moc_precise", type = Column.Type.Integer)
	public static final Object CALLS_ENDED_MOC_PRECISE = new Object();

	@Column(name = "calls_ended_mtc", type = Column.Type.Integer)
	public static final Object CALLS_ENDED_MTC = new Object();

	@Column(name = "calls_ended_mtc_precise", type = Column.Type.Integer)
	public static final Object CALLS_ENDED_MTC_PRECISE = new Object();

	@Column(name = "calls_started_ok_moc", type = Column.Type.Integer)
	public static final Object CALLS_STARTED_OK_MOC = new Object();

	@Column(name = "calls_started_ok_moc_precise", type = Column.Type.Integer)
	public static final Object CALLS_STARTED_OK_MOC_PRECISE = new Object();

	@Column(name = "calls_started_ok_mtc", type = Column.Type.Integer)
	public static final Object CALLS_STARTED_OK_MTC = new Object();

	@Column(name = "calls_started_ok_mtc_precise", type = Column.Type.Integer)
	public static final Object CALLS_STARTED_OK_MTC_PRECISE = new Object();

	@Column(name = "calls_ended_ok_moc", type = Column.Type.Integer)
	public static final Object CALLS_ENDED_OK_MOC = new Object();

	@Column(name = "calls_ended_ok_moc_precise", type = Column.Type.Integer)
	public static final Object CALLS_ENDED_OK_MOC_PRECISE = new Object();

	@Column(name = "calls_ended_ok_mtc", type = Column.Type.Integer)
	public static final Object CALLS_ENDED_OK_MTC = new Object();

	@Column(name = "calls_ended_ok_mtc_precise", type = Column.Type.Integer)
	public static final Object CALLS_ENDED_OK_MTC_PRECISE = new Object();

	@Column(name = "ip_up2g", type = Column.Type.Long)
	public static final Object IP_UP2G = new Object();

	@Column(name = "ip_down2g", type = Column.Type.Long)
	public static final Object IP_DOWN2G = new Object();

	@Column(name = "ip_up3g", type = Column.Type.Long)
	public static final Object IP_UP3G = new Object();

	@Column(name = "ip_down3g", type = Column.Type.Long)
	public static final Object IP_DOWN3G = new Object();

	@Column(name = "ip_up4g", type = Column.Type.Long)
	public static final Object IP_UP4G = new Object();

	@Column(name = "ip_down4g", type = Column.Type.Long)
	public static final Object IP_DOWN4G = new Object();

	@Column(name = "total2g_traffic_down_activity", type = Column.Type.Long)
	public static final Object TOTAL2G_TRAFFIC_DOWN_ACTIVITY = new Object();

	@Column(name = "total3g_traffic_down_activity", type = Column.Type.Long)
	public static final Object TOTAL3G_TRAFFIC_DOWN_ACTIVITY = new Object();

	@Column(name = "total4g_traffic_down_activity", type = Column.Type.Long)
	public static final Object TOTAL4G_TRAFFIC_DOWN_ACTIVITY = new Object();

	@Column(name = "total_rx_lev_db", type = Column.Type.Long)
	public static final Object TOTAL_RX_LEV_DB = new Object();

	@Column(name = "total_rx_lev_linear", type = Column.Type.Long)
	public static final Object TOTAL_RX_LEV_LINEAR = new Object();

	@Column(name = "total_rscp_db", type = Column.Type.Long)
	public static final Object TOTAL_RSCP_DB = new Object();

	@Column(name = "total_rscp_linear", type = Column.Type.Long)
	public static final Object TOTAL_RSCP_LINEAR = new Object();

	@Column(name = "total_ec_io_linear", type = Column.Type.Long)
	public static final Object TOTAL_EC_IO_LINEAR = new Object();

	@Column(name = "total_rsrp_db", type = Column.Type.Long)
	public static final Object TOTAL_RSRP_DB = new Object();

	@Column(name = "total_rsrp_linear", type = Column.Type.Long)
	public static final Object TOTAL_RSRP_LINEAR = new Object();

	@Column(name = "total_rsrq_linear", type = Column.Type.Long)
	public static final Object TOTAL_RSRQ_LINEAR = new Object();

	@Column(name = "total_throughput_down", type = Column.Type.Long)
	public static final Object TOTAL_THROUGHPUT_DOWN = new Object();

	public String getKey() {
		return (String) this.get(KEY);
	}

	public void setKey(String value) {
		this.set(KEY, value);
	}

	public Integer getPart() {
		return (Integer) this.get(PART);
	}

	public void setPart(Integer value) {
		this.set(PART, value);
	}

	public Integer getSec2g() {
		return (Integer) this.get(SEC2G);
	}

	public void setSec2g(Integer value) {
		this.set(SEC2G, value);
	}

	public Integer getSec3g() {
		return (Integer) this.get(SEC3G);
	}

	public void setSec3g(Integer value) {
		this.set(SEC3G, value);
	}

	public Integer getSec4g() {
		return (Integer) this.get(SEC4G);
	}

	public void setSec4g(Integer value) {
		this.set(SEC4G, value);
	}

	public Integer getSec2gTraffic() {
		return (Integer) this.get(SEC2G_TRAFFIC);
	}

	public void setSec2gTraffic(Integer value) {
		this.set(SEC2G_TRAFFIC, value);
	}

	public Integer getSec3gTraffic() {
		return (Integer) this.get(SEC3G_TRAFFIC);
	}

	public void setSec3gTraffic(Integer value) {
		this.set(SEC3G_TRAFFIC, value);
	}

	public Integer getSec4gTraffic() {
		return (Integer) this.get(SEC4G_TRAFFIC);
	}

	public void setSec4gTraffic(Integer value) {
		this.set(SEC4G_TRAFFIC, value);
	}

	public Integer getSec2gTrafficActivity() {
		return (Integer) this.get(SEC2G_TRAFFIC_ACTIVITY);
	}

	public void setSec2gTrafficActivity(Integer value) {
		this.set(SEC2G_TRAFFIC_ACTIVITY, value);
	}

	public Integer getSec3gTrafficActivity() {
		return (Integer) this.get(SEC3G_TRAFFIC_ACTIVITY);
	}

	public void setSec3gTrafficActivity(Integer value) {
		this.set(SEC3G_TRAFFIC_ACTIVITY, value);
	}

	public Integer getSec4gTrafficActivity() {
		return (Integer) this.get(SEC4G_TRAFFIC_ACTIVITY);
	}

	public void setSec4gTrafficActivity(Integer value) {
		this.set(SEC4G_TRAFFIC_ACTIVITY, value);
	}

	public Integer getSec3gEcIo() {
		return (Integer) this.get(SEC3G_EC_IO);
	}

	public void setSec3gEcIo(Integer value) {
		this.set(SEC3G_EC_IO, value);
	}

	public Integer getSec4gRsrq() {
		return (Integer) this.get(SEC4G_RSRQ);
	}

	public void setSec4gRsrq(Integer value) {
		this.set(SEC4G_RSRQ, value);
	}

	public Integer getUserEvents() {
		return (Integer) this.get(USER_EVENTS);
	}

	public void setUserEvents(Integer value) {
		this.set(USER_EVENTS, value);
	}

	public Integer getUserEventsPrecise() {
		return (Integer) this.get(USER_EVENTS_PRECISE);
	}

	public void setUserEventsPrecise(Integer value) {
		this.set(USER_EVENTS_PRECISE, value);
	}

	public Integer getLocatedEvents() {
		return (Integer) this.get(LOCATED_EVENTS);
	}

	public void setLocatedEvents(Integer value) {
		this.set(LOCATED_EVENTS, value);
	}

	public Integer getLocatedEventsPrecise() {
		return (Integer) this.get(LOCATED_EVENTS_PRECISE);
	}

	public void setLocatedEventsPrecise(Integer value) {
		this.set(LOCATED_EVENTS_PRECISE, value);
	}

	public Integer getTotalCallSetup() {
		return (Integer) this.get(TOTAL_CALL_SETUP);
	}

	public void setTotalCallSetup(Integer value) {
		this.set(TOTAL_CALL_SETUP, value);
	}

	public Integer getTotalCallSetupPrecise() {
		return (Integer) this.get(TOTAL_CALL_SETUP_PRECISE);
	}

	public void setTotalCallSetupPrecise(Integer value) {
		this.set(TOTAL_CALL_SETUP_PRECISE, value);
	}

	public Integer getThroughputDownTasks() {
		return (Integer) this.get(THROUGHPUT_DOWN_TASKS);
	}

	public void setThroughputDownTasks(Integer value) {
		this.set(THROUGHPUT_DOWN_TASKS, value);
	}

	public Integer getCallsStartedMOC() {
		return (Integer) this.get(CALLS_STARTED_MOC);
	}

	public void setCallsStartedMOC(Integer value) {
		this.set(CALLS_STARTED_MOC, value);
	}

	public Integer getCallsStartedMOCPrecise() {
		return (Integer) this.get(CALLS_STARTED_MOC_PRECISE);
	}

	public void setCallsStartedMOCPrecise(Integer value) {
		this.set(CALLS_STARTED_MOC_PRECISE, value);
	}

	public Integer getCallsStartedMTC() {
		return (Integer) this.get(CALLS_STARTED_MTC);
	}

	public void setCallsStartedMTC(Integer value) {
		this.set(CALLS_STARTED_MTC, value);
	}

	public Integer getCallsStartedMTCPrecise() {
		return (Integer) this.get(CALLS_STARTED_MTC_PRECISE);
	}

	public void setCallsStartedMTCPrecise(Integer value) {
		this.set(CALLS_STARTED_MTC_PRECISE, value);
	}

	public Integer getCallsEndedMOC() {
		return (Integer) this.get(CALLS_ENDED_MOC);
	}

	public void setCallsEndedMOC(Integer value) {
		this.set(CALLS_ENDED_MOC, value);
	}

	public Integer getCallsEndedMOCPrecise() {
		return (Integer) this.get(CALLS_ENDED_MOC_PRECISE);
	}

	public void setCallsEndedMOCPrecise(Integer value) {
		this.set(CALLS_ENDED_MOC_PRECISE, value);
	}

	public Integer getCallsEndedMTC() {
		return (Integer) this.get(CALLS_ENDED_MTC);
	}

	public void setCallsEndedMTC(Integer value) {
		this.set(CALLS_ENDED_MTC, value);
	}

	public Integer getCallsEndedMTCPrecise() {
		return (Integer) this.get(CALLS_ENDED_MTC_PRECISE);
	}

	public void setCallsEndedMTCPrecise(Integer value) {
		this.set(CALLS_ENDED_MTC_PRECISE, value);
	}

	public Integer getCallsStartedOkMOC() {
		return (Integer) this.get(CALLS_STARTED_OK_MOC);
	}

	public void setCallsStartedOkMOC(Integer value) {
		this.set(CALLS_STARTED_OK_MOC, value);
	}

	public Integer getCallsStartedOkMOCPrecise() {
		return (Integer) this.get(CALLS_STARTED_OK_MOC_PRECISE);
	}

	public void setCallsStartedOkMOCPrecise(Integer value) {
		this.set(CALLS_STARTED_OK_MOC_PRECISE, value);
	}

	public Integer getCallsStartedOkMTC() {
		return (Integer) this.get(CALLS_STARTED_OK_MTC);
	}

	public void setCallsStartedOkMTC(Integer value) {
		this.set(CALLS_STARTED_OK_MTC, value);
	}

	public Integer getCallsStartedOkMTCPrecise() {
		return (Integer) this.get(CALLS_STARTED_OK_MTC_PRECISE);
	}

	public void setCallsStartedOkMTCPrecise(Integer value) {
		this.set(CALLS_STARTED_OK_MTC_PRECISE, value);
	}

	public Integer getCallsEndedOkMOC() {
		return (Integer) this.get(CALLS_ENDED_OK_MOC);
	}

	public void setCallsEndedOkMOC(Integer value) {
		this.set(CALLS_ENDED_OK_MOC, value);
	}

	public Integer getCallsEndedOkMOCPrecise() {
		return (Integer) this.get(CALLS_ENDED_OK_MOC_PRECISE);
	}

	public void setCallsEndedOkMOCPrecise(Integer value) {
		this.set(CALLS_ENDED_OK_MOC_PRECISE, value);
	}

	public Integer getCallsEndedOkMTC() {
		return (Integer) this.get(CALLS_ENDED_OK_MTC);
	}

	public void setCallsEndedOkMTC(Integer value) {
		this.set(CALLS_ENDED_OK_MTC, value);
	}

	public Integer getCallsEndedOkMTCPrecise() {
		return (Integer) this.get(CALLS_ENDED_OK_MTC_PRECISE);
	}

	public void setCallsEndedOkMTCPrecise(Integer value) {
		this.set(CALLS_ENDED_OK_MTC_PRECISE, value);
	}

	public Long getIpUp2g() {
		return (Long) this.get(IP_UP2G);
	}

	public void setIpUp2g(Long value) {
		this.set(IP_UP2G, value);
	}

	public void setIpUp2g(long value) {
		this.set(IP_UP2G, Long.valueOf(value));
	}

	public Long getIpDown2g() {
		return (Long) this.get(IP_DOWN2G);
	}

	public void setIpDown2g(Long value) {
		this.set(IP_DOWN2G, value);
	}

	public void setIpDown2g(long value) {
		this.set(IP_DOWN2G, Long.valueOf(value));
	}

	public Long getIpUp3g() {
		return (Long) this.get(IP_UP3G);
	}

	public void setIpUp3g(Long value) {
		this.set(IP_UP3G, value);
	}

	public void setIpUp3g(long value) {
		this.set(IP_UP3G, Long.valueOf(value));
	}

	public Long getIpDown3g() {
		return (Long) this.get(IP_DOWN3G);
	}

	public void setIpDown3g(Long value) {
		this.set(IP_DOWN3G, value);
	}

	public void setIpDown3g(long value) {
		this.set(IP_DOWN3G, Long.valueOf(value));
	}

	public Long getIpUp4g() {
		return (Long) this.get(IP_UP4G);
	}

	public void setIpUp4g(Long value) {
		this.set(IP_UP4G, value);
	}

	public void setIpUp4g(long value) {
		this.set(IP_UP4G, Long.valueOf(value));
	}

	public Long getIpDown4g() {
		return (Long) this.get(IP_DOWN4G);
	}

	public void setIpDown4g(Long value) {
		this.set(IP_DOWN4G, value);
	}

	public void setIpDown4g(long value) {
		this.set(IP_DOWN4G, Long.valueOf(value));
	}

	public Long getTotal2gTrafficDownActivity() {
		return (Long) this.get(TOTAL2G_TRAFFIC_DOWN_ACTIVITY);
	}

	public void setTotal2gTrafficDownActivity(Long value) {
		this.set(TOTAL2G_TRAFFIC_DOWN_ACTIVITY, value);
	}

	public void setTotal2gTrafficDownActivity(long value) {
		this.set(TOTAL2G_TRAFFIC_DOWN_ACTIVITY, Long.valueOf(value));
	}

	public Long getTotal3gTrafficDownActivity() {
		return (Long) this.get(TOTAL3G_TRAFFIC_DOWN_ACTIVITY);
	}

	public void setTotal3gTrafficDownActivity(Long value) {
		this.set(TOTAL3G_TRAFFIC_DOWN_ACTIVITY, value);
	}

	public void setTotal3gTrafficDownActivity(long value) {
		this.set(TOTAL3G_TRAFFIC_DOWN_ACTIVITY, Long.valueOf(value));
	}

	public Long getTotal4gTrafficDownActivity() {
		return (Long) this.get(TOTAL4G_TRAFFIC_DOWN_ACTIVITY);
	}

	public void setTotal4gTrafficDownActivity(Long value) {
		this.set(TOTAL4G_TRAFFIC_DOWN_ACTIVITY, value);
	}

	public void setTotal4gTrafficDownActivity(long value) {
		this.set(TOTAL4G_TRAFFIC_DOWN_ACTIVITY, Long.valueOf(value));
	}

	public Long getTotalRxLevDb() {
		return (Long) this.get(TOTAL_RX_LEV_DB);
	}

	public void setTotalRxLevDb(Long value) {
		this.set(TOTAL_RX_LEV_DB, value);
	}

	public void setTotalRxLevDb(long value) {
		this.set(TOTAL_RX_LEV_DB, Long.valueOf(value));
	}

	public Long getTotalRxLevLinear() {
		return (Long) this.get(TOTAL_RX_LEV_LINEAR);
	}

	public void setTotalRxLevLinear(Long value) {
		this.set(TOTAL_RX_LEV_LINEAR, value);
	}

	public void setTotalRxLevLinear(long value) {
		this.set(TOTAL_RX_LEV_LINEAR, Long.valueOf(value));
	}

	public Long getTotalRscpDb() {
		return (Long) this.get(TOTAL_RSCP_DB);
	}

	public void setTotalRscpDb(Long value) {
		this.set(TOTAL_RSCP_DB, value);
	}

	public void setTotalRscpDb(long value) {
		this.set(TOTAL_RSCP_DB, Long.valueOf(value));
	}

	public Long getTotalRscpLinear() {
		return (Long) this.get(TOTAL_RSCP_LINEAR);
	}

	public void setTotalRscpLinear(Long value) {
		this.set(TOTAL_RSCP_LINEAR, value);
	}

	public void setTotalRscpLinear(long value) {
		this.set(TOTAL_RSCP_LINEAR, Long.valueOf(value));
	}

	public Long getTotalEcIoLinear() {
		return (Long) this.get(TOTAL_EC_IO_LINEAR);
	}

	public void setTotalEcIoLinear(Long value) {
		this.set(TOTAL_EC_IO_LINEAR, value);
	}

	public void setTotalEcIoLinear(long value) {
		this.set(TOTAL_EC_IO_LINEAR, Long.valueOf(value));
	}

	public Long getTotalRsrpDb() {
		return (Long) this.get(TOTAL_RSRP_DB);
	}

	public void setTotalRsrpDb(Long value) {
		this.set(TOTAL_RSRP_DB, value);
	}

	public void setTotalRsrpDb(long value) {
		this.set(TOTAL_RSRP_DB, Long.valueOf(value));
	}

	public Long getTotalRsrpLinear() {
		return (Long) this.get(TOTAL_RSRP_LINEAR);
	}

	public void setTotalRsrpLinear(Long value) {
		this.set(TOTAL_RSRP_LINEAR, value);
	}

	public void setTotalRsrpLinear(long value) {
		this.set(TOTAL_RSRP_LINEAR, Long.valueOf(value));
	}

	public Long getTotalRsrqLinear() {
		return (Long) this.get(TOTAL_RSRQ_LINEAR);
	}

	public void setTotalRsrqLinear(Long value) {
		this.set(TOTAL_RSRQ_LINEAR, value);
	}

	public void setTotalRsrqLinear(long value) {
		this.set(TOTAL_RSRQ_LINEAR, Long.valueOf(value));
	}

	public Long getTotalThroughputDown() {
		return (Long) this.get(TOTAL_THROUGHPUT_DOWN);
	}

	public void setTotalThroughputDown(Long value) {
		this.set(TOTAL_THROUGHPUT_DOWN, value);
	}

	public void setTotalThroughputDown(long value) {
		this.set(TOTAL_THROUGHPUT_DOWN, Long.valueOf(value));
	}

}

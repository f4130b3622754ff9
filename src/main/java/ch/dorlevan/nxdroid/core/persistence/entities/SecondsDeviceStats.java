package ch.dorlevan.nxdroid.core.persistence.entities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Per-interval device statistics: CPU and battery, and the seconds (or samples) spent in each signal technology and without service.
 */
public class SecondsDeviceStats extends Entity {

	@Column(primaryKey = true, name = "timestamp", type = Column.Type.Long)
	public static final Object TIMESTAMP = new Object();

	@Column(name = "cpu", type = Column.Type.Integer)
	public static final Object CPU = new Object();

	@Column(name = "cpu_samples", type = Column.Type.Long)
	public static final Object CPU_SAMPLES = new Object();

	@Column(name = "battery_level", type = Column.Type.Integer)
	public static final Object BATTERY_LEVEL = new Object();

	@Column(name = "rx_lev_seconds", type = Column.Type.Integer)
	public static final Object RX_LEV_SECONDS = new Object();

	@Column(name = "rscp_seconds", type = Column.Type.Integer)
	public static final Object RSCP_SECONDS = new Object();

	@Column(name = "rsrp_seconds", type = Column.Type.Integer)
	public static final Object RSRP_SECONDS = new Object();

	@Column(name = "no_service_seconds", type = Column.Type.Integer)
	public static final Object NO_SERVICE_SECONDS = new Object();

	@Column(name = "rx_lev_samples", type = Column.Type.Long)
	public static final Object RX_LEV_SAMPLES = new Object();

	@Column(name = "rscp_samples", type = Column.Type.Long)
	public static final Object RSCP_SAMPLES = new Object();

	@Column(name = "rsrp_samples", type = Column.Type.Long)
	public static final Object RSRP_SAMPLES = new Object();

	@Column(name = "no_service_samples", type = Column.Type.Long)
	public static final Object NO_SERVICE_SAMPLES = new Object();

	public Long getTimestamp() {
		return (Long) this.get(TIMESTAMP);
	}

	public void setTimestamp(Long value) {
		this.set(TIMESTAMP, value);
	}

	public void setTimestamp(long value) {
		this.set(TIMESTAMP, Long.valueOf(value));
	}

	public Integer getCpu() {
		return (Integer) this.get(CPU);
	}

	public void setCpu(Integer value) {
		this.set(CPU, value);
	}

	public Long getCpuSamples() {
		return (Long) this.get(CPU_SAMPLES);
	}

	public void setCpuSamples(Long value) {
		this.set(CPU_SAMPLES, value);
	}

	public Integer getBatteryLevel() {
		return (Integer) this.get(BATTERY_LEVEL);
	}

	public void setBatteryLevel(Integer value) {
		this.set(BATTERY_LEVEL, value);
	}

	public Integer getRxLevSeconds() {
		return (Integer) this.get(RX_LEV_SECONDS);
	}

	public void setRxLevSeconds(Integer value) {
		this.set(RX_LEV_SECONDS, value);
	}

	public Integer getRscpSeconds() {
		return (Integer) this.get(RSCP_SECONDS);
	}

	public void setRscpSeconds(Integer value) {
		this.set(RSCP_SECONDS, value);
	}

	public Integer getRsrpSeconds() {
		return (Integer) this.get(RSRP_SECONDS);
	}

	public void setRsrpSeconds(Integer value) {
		this.set(RSRP_SECONDS, value);
	}

	public Integer getNoServiceSeconds() {
		return (Integer) this.get(NO_SERVICE_SECONDS);
	}

	public void setNoServiceSeconds(Integer value) {
		this.set(NO_SERVICE_SECONDS, value);
	}

	public Long getRxLevSamples() {
		return (Long) this.get(RX_LEV_SAMPLES);
	}

	public void setRxLevSamples(Long value) {
		this.set(RX_LEV_SAMPLES, value);
	}

	public Long getRscpSamples() {
		return (Long) this.get(RSCP_SAMPLES);
	}

	public void setRscpSamples(Long value) {
		this.set(RSCP_SAMPLES, value);
	}

	public Long getRsrpSamples() {
		return (Long) this.get(RSRP_SAMPLES);
	}

	public void setRsrpSamples(Long value) {
		this.set(RSRP_SAMPLES, value);
	}

	public Long getNoServiceSamples() {
		return (Long) this.get(NO_SERVICE_SAMPLES);
	}

	public void setNoServiceSamples(Long value) {
		this.set(NO_SERVICE_SAMPLES, value);
	}

	public void setCPUSamples(Long value) {
		setCpuSamples(value);
	}

}

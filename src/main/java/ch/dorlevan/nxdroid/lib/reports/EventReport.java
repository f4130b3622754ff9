package ch.dorlevan.nxdroid.lib.reports;

import ch.dorlevan.nxdroid.core.model.EventType;
import ch.dorlevan.nxdroid.core.persistence.entities.ReportEvent;
import ch.dorlevan.nxdroid.lib.Types;

/**
 * A device event that the engine reported (battery drainage, a dropped call, low storage, the
 * data plan limit ...), read from its stored event report.
 */
public final class EventReport {
	private final Types.EventType type;
	private final Long timestamp;
	private final Integer batteryLevel;
	private final Integer cpu;
	private final Long freeStorage;
	private final Long totalStorage;
	private final Long dataPlan;
	private final Long dataConsumed;
	private final String usedApp;

	EventReport(ReportEvent event) {
		this.type = toEventType(event.getType());
		this.timestamp = Reports.parseTimestamp(event.getTimestamp());
		this.batteryLevel = event.getBatteryLevel();
		this.cpu = event.getCpu();
		this.freeStorage = event.getFreeStorage();
		this.totalStorage = event.getTotalStorage();
		this.dataPlan = event.getDataPlan();
		this.dataConsumed = event.getDataConsumed();
		this.usedApp = event.getUsedApp();
	}

	/** The inverse of TypeConverter.toEventCode; codes without a public type give Unknown. */
	static Types.EventType toEventType(int code) {
		switch (code) {
		case EventType.BATTERY_DRAINAGE:
			return Types.EventType.BatteryDrainage;
		case EventType.HIGH_TEMPERATURE:
			return Types.EventType.HighTemperature;
		case EventType.LOW_RAM:
			return Types.EventType.LowRam;
		case EventType.LOW_RAM_OUT:
			return Types.EventType.LowRamOut;
		case EventType.PDP_DROP:
			return Types.EventType.PdpDrop;
		case EventType.PDP_FAIL:
			return Types.EventType.PdpFail;
		case EventType.CALL_DROP:
			return Types.EventType.CallDrop;
		case EventType.CALL_FAIL:
			return Types.EventType.CallFail;
		case EventType.LOW_STORAGE_AVAILABLE:
			return Types.EventType.LowStorageAvailable;
		case EventType.DATA_PLAN_LIMIT:
			return Types.EventType.DataPlanLimit;
		case EventType.DATA_PLAN_THRESHOLD_REACHED:
			return Types.EventType.DataPlanThresholdReached;
		default:
			return Types.EventType.Unknown;
		}
	}

	public Types.EventType getType() {
		return type;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public Integer getBatteryLevel() {
		return batteryLevel;
	}

	public Integer getCpu() {
		return cpu;
	}

	public Long getFreeStorage() {
		return freeStorage;
	}

	public Long getTotalStorage() {
		return totalStorage;
	}

	public Long getDataPlan() {
		return dataPlan;
	}

	public Long getDataConsumed() {
		return dataConsumed;
	}

	public String getUsedApp() {
		return usedApp;
	}
}

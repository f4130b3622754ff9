package ch.dorlevan.nxdroid.lib.reports;

import android.os.Parcel;
import android.os.Parcelable;

import ch.dorlevan.nxdroid.core.model.EventType;
import ch.dorlevan.nxdroid.core.persistence.entities.ReportEvent;
import ch.dorlevan.nxdroid.lib.Types;

/**
 * A device event that the engine reported (battery drainage, a dropped call, low storage, the
 * data plan limit ...), read from its stored event report. The service hands it to the app in a
 * broadcast, so it is Parcelable.
 */
public final class EventReport implements Parcelable {
	public static final Parcelable.Creator<EventReport> CREATOR = new Parcelable.Creator<EventReport>() {
		@Override
		public EventReport createFromParcel(Parcel in) {
			return new EventReport(in);
		}

		@Override
		public EventReport[] newArray(int size) {
			return new EventReport[size];
		}
	};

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

	/** Reads the values in the order writeToParcel writes them; the type travels by name. */
	private EventReport(Parcel in) {
		ClassLoader loader = EventReport.class.getClassLoader();
		this.type = Types.EventType.valueOf(in.readString());
		this.timestamp = (Long) in.readValue(loader);
		this.batteryLevel = (Integer) in.readValue(loader);
		this.cpu = (Integer) in.readValue(loader);
		this.freeStorage = (Long) in.readValue(loader);
		this.totalStorage = (Long) in.readValue(loader);
		this.dataPlan = (Long) in.readValue(loader);
		this.dataConsumed = (Long) in.readValue(loader);
		this.usedApp = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type.name());
		dest.writeValue(timestamp);
		dest.writeValue(batteryLevel);
		dest.writeValue(cpu);
		dest.writeValue(freeStorage);
		dest.writeValue(totalStorage);
		dest.writeValue(dataPlan);
		dest.writeValue(dataConsumed);
		dest.writeString(usedApp);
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

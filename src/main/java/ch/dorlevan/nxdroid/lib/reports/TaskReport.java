package ch.dorlevan.nxdroid.lib.reports;

import android.os.Parcel;
import android.os.Parcelable;

import ch.dorlevan.nxdroid.core.model.NetDirection;
import ch.dorlevan.nxdroid.core.model.ServiceType;
import ch.dorlevan.nxdroid.core.persistence.entities.ReportTask;
import ch.dorlevan.nxdroid.lib.Location;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.util.TypeConverter;

/**
 * The result of one task of a test job (a download, a ping, a call ...), read from the engine's
 * stored task report. It can be passed between screens as a Parcelable.
 */
public final class TaskReport implements Parcelable {
	public static final Parcelable.Creator<TaskReport> CREATOR = new Parcelable.Creator<TaskReport>() {
		@Override
		public TaskReport createFromParcel(Parcel in) {
			return new TaskReport(in);
		}

		@Override
		public TaskReport[] newArray(int size) {
			return new TaskReport[size];
		}
	};

	private final Integer sessionId;
	private final Long timestamp;
	private final Types.TaskType type;
	private final Types.NetDirection netDirection;
	private final Types.ConnectivityType connectivityType;
	private final Types.CallDirection callDirection;
	private final Integer average;
	private final Integer maximum;
	private final Integer transferDuration;
	private final Integer sustainedThroughput;
	private final Integer numberOfRepetitions;
	private final Integer executedRepetitions;
	private final Integer failedRepetitions;
	private final Integer failedAccessibility;
	private final Integer failedRetainability;
	private final boolean ended;
	private final Double latitude;
	private final Double longitude;
	private final Double horizontalAccuracy;

	TaskReport(ReportTask task) {
		this.sessionId = task.getSessionId();
		this.timestamp = Reports.parseTimestamp(task.getTimestamp());
		this.type = toTaskType(task.getType());
		this.netDirection = toNetDirection(task.getDirection());
		this.connectivityType = TypeConverter.toConnectivityType(task.getConnectivityType());
		this.callDirection = task.getCallDirection() == null ? Types.CallDirection.Unknown
				: (task.getCallDirection() == ch.dorlevan.nxdroid.core.model.CallDirection.Moc
						? Types.CallDirection.Moc : Types.CallDirection.Mtc);
		this.average = task.getAverage();
		this.maximum = task.getMaximum();
		this.transferDuration = task.getTransferDuration();
		this.sustainedThroughput = task.getTransferSpeed();
		this.numberOfRepetitions = task.getRepetitions();
		this.executedRepetitions = task.getExecRepetitions();
		this.failedRepetitions = task.getFailedRepetitions();
		this.failedAccessibility = task.getFailedAccessibility();
		this.failedRetainability = task.getFailedRetainability();
		this.ended = Boolean.TRUE.equals(task.getTaskEnded());
		this.latitude = task.getLatitude();
		this.longitude = task.getLongitude();
		this.horizontalAccuracy = task.getHorizontalAccuracy();
	}

	/** Reads the values in the order writeToParcel writes them; enums travel by name. */
	private TaskReport(Parcel in) {
		ClassLoader loader = TaskReport.class.getClassLoader();
		this.sessionId = (Integer) in.readValue(loader);
		this.timestamp = (Long) in.readValue(loader);
		this.type = Types.TaskType.valueOf(in.readString());
		this.netDirection = Types.NetDirection.valueOf(in.readString());
		this.connectivityType = Types.ConnectivityType.valueOf(in.readString());
		this.callDirection = Types.CallDirection.valueOf(in.readString());
		this.average = (Integer) in.readValue(loader);
		this.maximum = (Integer) in.readValue(loader);
		this.transferDuration = (Integer) in.readValue(loader);
		this.sustainedThroughput = (Integer) in.readValue(loader);
		this.numberOfRepetitions = (Integer) in.readValue(loader);
		this.executedRepetitions = (Integer) in.readValue(loader);
		this.failedRepetitions = (Integer) in.readValue(loader);
		this.failedAccessibility = (Integer) in.readValue(loader);
		this.failedRetainability = (Integer) in.readValue(loader);
		this.ended = in.readByte() == 1;
		this.latitude = (Double) in.readValue(loader);
		this.longitude = (Double) in.readValue(loader);
		this.horizontalAccuracy = (Double) in.readValue(loader);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(sessionId);
		dest.writeValue(timestamp);
		dest.writeString(type.name());
		dest.writeString(netDirection.name());
		dest.writeString(connectivityType.name());
		dest.writeString(callDirection.name());
		dest.writeValue(average);
		dest.writeValue(maximum);
		dest.writeValue(transferDuration);
		dest.writeValue(sustainedThroughput);
		dest.writeValue(numberOfRepetitions);
		dest.writeValue(executedRepetitions);
		dest.writeValue(failedRepetitions);
		dest.writeValue(failedAccessibility);
		dest.writeValue(failedRetainability);
		dest.writeByte((byte) (ended ? 1 : 0));
		dest.writeValue(latitude);
		dest.writeValue(longitude);
		dest.writeValue(horizontalAccuracy);
	}

	static Types.TaskType toTaskType(ServiceType type) {
		if (type == null) {
			return Types.TaskType.Unknown;
		}
		switch (type) {
		case Ftp:
			return Types.TaskType.Ftp;
		case Ping:
			return Types.TaskType.Ping;
		case Http:
			return Types.TaskType.Http;
		case HttpStreams:
			return Types.TaskType.HttpStreams;
		case Browsing:
			return Types.TaskType.Browsing;
		case MOCall:
			return Types.TaskType.MocCall;
		case MTCall:
			return Types.TaskType.MtcCall;
		case VideoStreaming:
			return Types.TaskType.VideoStreaming;
		case SmsA:
		case SmsB:
			return Types.TaskType.SmsA;
		case Udp:
			return Types.TaskType.Udp;
		default:
			return Types.TaskType.Unknown;
		}
	}

	static Types.NetDirection toNetDirection(NetDirection direction) {
		if (direction == null) {
			return Types.NetDirection.Unknown;
		}
		return direction == NetDirection.Up ? Types.NetDirection.Upload : Types.NetDirection.Download;
	}

	public Integer getSessionId() {
		return sessionId;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public Types.TaskType getType() {
		return type;
	}

	public Types.NetDirection getNetDirection() {
		return netDirection;
	}

	public Types.ConnectivityType getConnectivityType() {
		return connectivityType;
	}

	public Types.CallDirection getCallDirection() {
		return callDirection;
	}

	public Integer getAverage() {
		return average;
	}

	public Integer getMaximum() {
		return maximum;
	}

	public Integer getTransferDuration() {
		return transferDuration;
	}

	public Integer getSustainedThroughput() {
		return sustainedThroughput;
	}

	public Integer getNumberOfRepetitions() {
		return numberOfRepetitions;
	}

	public Integer getExecutedRepetitions() {
		return executedRepetitions;
	}

	public Integer getFailedRepetitions() {
		return failedRepetitions;
	}

	/** The executed repetitions that did not fail. */
	public Integer getSuccessfulRepetitions() {
		int executed = executedRepetitions != null ? executedRepetitions : 0;
		int failed = failedRepetitions != null ? failedRepetitions : 0;
		return Math.max(0, executed - failed);
	}

	public Integer getFailedAccessibility() {
		return failedAccessibility;
	}

	public Integer getFailedRetainability() {
		return failedRetainability;
	}

	public boolean isEnded() {
		return ended;
	}

	public Location getLocation() {
		return new Location(latitude, longitude, horizontalAccuracy);
	}
}

package ch.dorlevan.nxdroid.lib.reports;

import ch.dorlevan.nxdroid.core.model.NetDirection;
import ch.dorlevan.nxdroid.core.model.ServiceType;
import ch.dorlevan.nxdroid.core.persistence.entities.ReportTask;
import ch.dorlevan.nxdroid.lib.Location;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.util.TypeConverter;

/**
 * The result of one task of a test job (a download, a ping, a call ...), read from the engine's
 * stored task report.
 */
public final class TaskReport {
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

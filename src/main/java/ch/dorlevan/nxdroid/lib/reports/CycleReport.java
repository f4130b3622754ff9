package ch.dorlevan.nxdroid.lib.reports;

import android.os.Parcel;
import android.os.Parcelable;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.model.DataTechnology;
import ch.dorlevan.nxdroid.core.model.JobStatus;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.ReportSession;
import ch.dorlevan.nxdroid.core.persistence.entities.ReportTask;
import ch.dorlevan.nxdroid.lib.Location;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.persistence.Criterion;
import ch.dorlevan.persistence.Query;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of one cycle of a test job: its name, status, place, the data technologies it used
 * and the reports of its tasks, read from the engine's stored session reports. It can be passed
 * between screens as a Parcelable.
 */
public final class CycleReport implements Parcelable {
	public static final Parcelable.Creator<CycleReport> CREATOR = new Parcelable.Creator<CycleReport>() {
		@Override
		public CycleReport createFromParcel(Parcel in) {
			return new CycleReport(in);
		}

		@Override
		public CycleReport[] newArray(int size) {
			return new CycleReport[size];
		}
	};

	private final String jobName;
	private final Long timestamp;
	private final Types.CycleStatus cycleStatus;
	private final List<Types.DataTechnology> dataTechnologyList;
	private final Double latitude;
	private final Double longitude;
	private final Double horizontalAccuracy;
	private final List<TaskReport> taskReportList;

	private CycleReport(ReportSession session, List<TaskReport> tasks) {
		this.jobName = session.getJobName();
		this.timestamp = Reports.parseTimestamp(session.getTimestamp());
		this.cycleStatus = toCycleStatus(session.getStatus());
		this.dataTechnologyList = toDataTechnologies(session.getDataTechnologies());
		this.latitude = session.getLatitude();
		this.longitude = session.getLongitude();
		this.horizontalAccuracy = session.getHorizontalAccuracy();
		this.taskReportList = tasks;
	}

	/** Reads the values in the order writeToParcel writes them; enums travel by name. */
	private CycleReport(Parcel in) {
		ClassLoader loader = CycleReport.class.getClassLoader();
		this.jobName = in.readString();
		this.timestamp = (Long) in.readValue(loader);
		this.cycleStatus = Types.CycleStatus.valueOf(in.readString());
		this.dataTechnologyList = new ArrayList<Types.DataTechnology>();
		int technologies = in.readInt();
		for (int i = 0; i < technologies; i++) {
			this.dataTechnologyList.add(Types.DataTechnology.valueOf(in.readString()));
		}
		this.latitude = (Double) in.readValue(loader);
		this.longitude = (Double) in.readValue(loader);
		this.horizontalAccuracy = (Double) in.readValue(loader);
		this.taskReportList = in.createTypedArrayList(TaskReport.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(jobName);
		dest.writeValue(timestamp);
		dest.writeString(cycleStatus.name());
		dest.writeInt(dataTechnologyList.size());
		for (Types.DataTechnology technology : dataTechnologyList) {
			dest.writeString(technology.name());
		}
		dest.writeValue(latitude);
		dest.writeValue(longitude);
		dest.writeValue(horizontalAccuracy);
		dest.writeTypedList(taskReportList);
	}

	private static Types.CycleStatus toCycleStatus(JobStatus status) {
		if (status == null) {
			return Types.CycleStatus.UnknownError;
		}
		switch (status) {
		case Ok:
			return Types.CycleStatus.Ok;
		case JobDurationExceeded:
			return Types.CycleStatus.JobDurationExceeded;
		case CancelledUser:
			return Types.CycleStatus.CancelledUser;
		default:
			return Types.CycleStatus.UnknownError;
		}
	}

	/** The session keeps its technologies as a mask of DataTechnology.toMask bits. */
	private static List<Types.DataTechnology> toDataTechnologies(Integer mask) {
		List<Types.DataTechnology> result = new ArrayList<Types.DataTechnology>();
		if (mask == null) {
			return result;
		}
		for (DataTechnology technology : DataTechnology.values()) {
			int bit = DataTechnology.toMask(technology);
			if (bit != 0 && (bit & (bit - 1)) == 0 && (mask & bit) != 0) {
				Types.DataTechnology publicTechnology = toPublic(technology);
				if (publicTechnology != null && !result.contains(publicTechnology)) {
					result.add(publicTechnology);
				}
			}
		}
		return result;
	}

	private static Types.DataTechnology toPublic(DataTechnology technology) {
		switch (technology) {
		case Gprs:
			return Types.DataTechnology.Gprs;
		case Edge:
			return Types.DataTechnology.Edge;
		case UmtsR99:
			return Types.DataTechnology.UmtsR99;
		case Hsdpa:
			return Types.DataTechnology.Hsdpa;
		case Hsupa:
			return Types.DataTechnology.Hsupa;
		case HspaPlus:
			return Types.DataTechnology.HspaPlus;
		case HspaDC:
			return Types.DataTechnology.HspaDC;
		case Lte:
			return Types.DataTechnology.Lte;
		case Wifi:
			return Types.DataTechnology.Wifi;
		default:
			return Types.DataTechnology.Unknown;
		}
	}

	/**
	 * Returns the cycles of the current client, at most limit of them (null for all), with the
	 * same keepTasks flag as CallReport.find and UserFeedbackReport.find (it sets the store's
	 * ordering the same way). Empty before the engine runs or without a client.
	 */
	public static List<CycleReport> find(Integer limit, boolean keepTasks) {
		List<CycleReport> result = new ArrayList<CycleReport>();
		NxCore core = NxCore.getInstance();
		if (core == null || core.persistence == null || core.persistenceStore == null) {
			return result;
		}
		Client client = core.persistence.clientRegistry.getCurrentClient();
		if (client == null) {
			return result;
		}
		Query query = new Query();
		Criterion<ReportSession> criterion = core.persistenceStore.reportSessions.newCriteria();
		query.addAndCondition(criterion.equalTo(ReportSession.INSTALL_ID, client.getInstallId()));
		query.ascending = !keepTasks;
		if (limit != null) {
			query.setLimit(limit);
		}
		for (ReportSession session : core.persistenceStore.reportSessions.find(query)) {
			Query taskQuery = new Query();
			Criterion<ReportTask> taskCriterion = core.persistenceStore.reportTasks.newCriteria();
			taskQuery.addAndCondition(taskCriterion.equalTo(ReportTask.INSTALL_ID, client.getInstallId()));
			taskQuery.addAndCondition(taskCriterion.equalTo(ReportTask.SESSION_ID, session.getSessionId()));
			taskQuery.ascending = true;
			List<TaskReport> tasks = new ArrayList<TaskReport>();
			for (ReportTask task : core.persistenceStore.reportTasks.find(taskQuery)) {
				tasks.add(new TaskReport(task));
			}
			result.add(new CycleReport(session, tasks));
		}
		return result;
	}

	public static List<CycleReport> findAll() {
		return find(null, true);
	}

	public static List<CycleReport> findAll(int first) {
		return find(first, true);
	}

	public static List<CycleReport> findAll(int first, boolean keepTasks) {
		return find(first, keepTasks);
	}

	public String getJobName() {
		return jobName;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public Types.CycleStatus getCycleStatus() {
		return cycleStatus;
	}

	public List<Types.DataTechnology> getDataTechnologyList() {
		return dataTechnologyList;
	}

	public Location getLocation() {
		return new Location(latitude, longitude, horizontalAccuracy);
	}

	public List<TaskReport> getTaskReportList() {
		return taskReportList;
	}
}

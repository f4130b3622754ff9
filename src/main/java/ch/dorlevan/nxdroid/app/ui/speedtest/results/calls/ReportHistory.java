package ch.dorlevan.nxdroid.app.ui.speedtest.results.calls;

import ch.dorlevan.nxdroid.lib.reports.CycleReport;
import ch.dorlevan.nxdroid.lib.reports.TaskReport;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Holder for the TaskReports of one history.
 */

public final class ReportHistory {
	 LinkedList<TaskReport> reports;
	 DateFormat dateFormat;
	 String title;
	 String subtitle;
	
	public ReportHistory() {
		this.reports = new LinkedList<TaskReport>();
		// Short date and short time in the default locale at construction time; a later locale
		// change does not update this format.
		this.dateFormat = DateFormat.getDateTimeInstance(	DateFormat.SHORT, 
															DateFormat.SHORT, 
															Locale.getDefault());
	}

	/**
	 * Takes the task reports, the job name as title and the formatted time as subtitle of the
	 * given cycle. The list is built apart and then swapped in, so a reader never sees it half
	 * filled.
	 */
	public void update(CycleReport cycle) {
		LinkedList<TaskReport> list = new LinkedList<TaskReport>();
		if (cycle.getTaskReportList() != null) {
			list.addAll(cycle.getTaskReportList());
		}
		this.title = cycle.getJobName();
		Long timestamp = cycle.getTimestamp();
		this.subtitle = timestamp != null ? this.dateFormat.format(new Date(timestamp.longValue())) : "-";
		this.reports = list;
	}
}

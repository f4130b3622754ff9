package ch.dorlevan.nxdroid.app.ui.speedtest.results.calls;

import ch.dorlevan.nxdroid.lib.reports.TaskReport;

import java.text.DateFormat;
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
}

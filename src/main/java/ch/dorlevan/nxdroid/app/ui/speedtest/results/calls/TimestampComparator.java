/*
 * Orders task reports by ascending timestamp, for use as a sort comparator; a pair where either
 * timestamp is null compares as equal.
 */
package ch.dorlevan.nxdroid.app.ui.speedtest.results.calls;

import ch.dorlevan.nxdroid.lib.reports.TaskReport;

import java.util.Comparator;

final class TimestampComparator implements Comparator {
	final ReportHistory history;
	
	TimestampComparator(ReportHistory history) {
		this.history = history;
	}

	@Override
	public final int compare(Object obj, Object obj1) {
		TaskReport report = (TaskReport)obj;
		TaskReport report1 = (TaskReport)obj1;
		// Both timestamps must be present; otherwise the result is 0, and equal timestamps also
		// reach 0.
		if(report.getTimestamp() != null && report1.getTimestamp() != null)
		{
			if(report.getTimestamp() > report1.getTimestamp())
				return 1;
			if(report.getTimestamp() < report1.getTimestamp())
				return -1;
		}
		return 0;
	}
}

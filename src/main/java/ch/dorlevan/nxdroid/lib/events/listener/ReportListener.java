package ch.dorlevan.nxdroid.lib.events.listener;

import ch.dorlevan.nxdroid.lib.events.Listener;
import ch.dorlevan.nxdroid.lib.reports.EventReport;
import ch.dorlevan.nxdroid.lib.reports.TaskReport;

/**
 * Hears new reports: job, feedback and call list changes, event reports and task reports.
 * Its methods do nothing; a listener overrides those it needs.
 */
public abstract class ReportListener implements Listener {
	public void onLogAgentJobReport() {
	}

	public void onLogAgentFeedbackReport() {
	}

	public void onLogAgentCallReport() {
	}

	public void onEventReport(EventReport report) {
	}

	public void onNewTaskReport(TaskReport report) {
	}
}

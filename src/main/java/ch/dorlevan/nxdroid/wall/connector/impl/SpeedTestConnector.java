package ch.dorlevan.nxdroid.wall.connector.impl;

import android.webkit.WebView;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.jobs.api.JobDetails;
import ch.dorlevan.nxdroid.core.jobs.specs.JobSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.NamedSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.TestSpec;
import ch.dorlevan.nxdroid.core.model.JobStatus;
import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.nxdroid.core.model.License2;
import ch.dorlevan.nxdroid.core.model.TaskStatus;
import ch.dorlevan.nxdroid.core.subscribers.JobExecutorAgentSubscriber;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.EventType;

public final class SpeedTestConnector extends AbstractConnector implements JobExecutorAgentSubscriber.JobExecutorAgentListener {

	private final NxCore core;

	public SpeedTestConnector(final EventSink sink, NxCore core) {
		super(sink);
		this.core = core;
	}
	
	public void onExecutionStarted() {
	}

	public void onWebViewAvailable(WebView wv) {
	}

	public void onExecutionFinished() {
	}

	public void onMessage(String msg) {
	}

	public void onProgressChanged(int completed, int total, NamedSpec spec) {
	}

	public void onTestSpecLoaded(TestSpec tspec) {
	}

	public void onSpecStarted(JobSpec jspec) {
	}

	public void onJobStarted(JobDetails jdetails) {
	}

	public void onJobFinished(JobDetails jdetails) {
	}

	public void onLoopProgress(JobSpec jspec, LoopSpec lspec, int total, int completed) {
	}

	// a finished test spec means the speed test has ended
	public void onTaskFinished(JobSpec jspec, LoopSpec lspec, TaskStatus tstatus,
			int total, int completed) {
		if(jspec instanceof TestSpec) {
			dispatch(new CardEvent(EventType.SpeedTestEnded, null/*no params*/));
		}
	}

	public void onError(Integer error, String description) {
	}

	public void onRankReceived(float rank, float expectedGlobalRank) {
	}

	public void onSummaryReceived(long total, int errors) {
	}

	public void onJobStatusCleared(JobStatus jstatus) {
	}

	public void onJobStatusChanged(JobStatus jstatus) {
	}

	public void onLoopIteration(JobSpec jspec, LoopSpec lspec, int current) {
	}

	public void onLicenseChecked(License2 license, JobTrigger jtrigger, TestSpec tspec) {
	}

	public void start() {
		core.subscribers.jobExecutorAgentSubscriber.addListener(this);
	}

	public void stop() {
		core.subscribers.jobExecutorAgentSubscriber.removeListener(this);
	}

}

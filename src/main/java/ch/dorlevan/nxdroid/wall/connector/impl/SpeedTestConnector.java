/*
 * Watches the core's job executor agent subscriber and reports finished speed tests to the card
 * sink. The connector is added to that subscriber in start and removed in stop. Of the many
 * callbacks, only onTaskEnded acts. It dispatches SpeedTestEnded with no parameters when the ended
 * task's job spec is a TestSpec, regardless of the task status or the total and completed counts.
 * The others, covering cycles, jobs, progress, throughput, SMS state and web views, are empty.
 */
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
	
	public void onYouTubePlayerRequested() {
	}

	public void onWebViewNeedRefresh(WebView wv) {
	}

	public void onCycleEnd() {
	}

	public void onMessage(String msg) {
	}

	public void onCycleStarted(int cycleCount, int taskCount, NamedSpec info) {
	}

	public void onJobStarted(TestSpec tspec) {
	}

	public void onJobSpec(JobSpec jspec) {
	}

	public void onJobDetails(JobDetails jdetails) {
	}

	public void onRttData(JobDetails jdetails) {
	}

	public void onTaskStarted(JobSpec jspec, LoopSpec lspec, int cycleCount, int taskCount) {
	}

	// a finished test spec means the speed test has ended
	public void onTaskEnded(JobSpec jspec, LoopSpec lspec, TaskStatus tstatus,
			int total, int completed) {
		// Task ends whose spec is any other JobSpec type are ignored. Because the check runs on
		// every task end, each ended task with a TestSpec dispatches its own event.
		if(jspec instanceof TestSpec) {
			dispatch(new CardEvent(EventType.SpeedTestEnded, null/*no params*/));
		}
	}

	public void onSmsUpdateState(Integer smsIteration, String smsState) {
	}

	public void onUpdatedProgress(float jobProgress, float repetitionProgress) {
	}

	public void onNewThroughput(long bytes, int duration) {
	}

	public void onJobEnded(JobStatus jstatus) {
	}

	public void onJobStatusChanged(JobStatus jstatus) {
	}

	public void onLoopRepeated(JobSpec jspec, LoopSpec lspec, int repeatCount) {
	}

	public void onJobTriggered(License2 license, JobTrigger jtrigger, TestSpec tspec) {
	}

	public void start() {
		core.subscribers.jobExecutorAgentSubscriber.add(this);
	}

	public void stop() {
		core.subscribers.jobExecutorAgentSubscriber.remove(this);
	}

}

/*
 * Adapts job executor and report callbacks into JobExecutionListener calls. Each callback packs a
 * JobEventType and its values into a Settings2 under string keys and hands it to the inherited
 * subscribe; the dispatch override reads the type from event.key and unpacks the same keys.
 * Between callbacks it keeps the last job and repetition progress, whether a user cancel was
 * already announced, and the current task's cycle and index. onJobTriggered clears the cancel
 * flag, and onJobStarted and onJobEnded zero the progress, so this state relies on the executor
 * calling them around each run.
 */
package ch.dorlevan.nxdroid.lib.events.dispatch;

import android.webkit.WebView;

import ch.dorlevan.event.AsyncDispatcher;
import ch.dorlevan.event.Settings2;
import ch.dorlevan.log.Logger;
import ch.dorlevan.nxdroid.core.jobs.api.JobDetails;
import ch.dorlevan.nxdroid.core.jobs.specs.JobSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.NamedSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.TestSpec;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.SmallParams;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.SmallParamsSnapshot;
import ch.dorlevan.nxdroid.core.model.JobStatus;
import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.nxdroid.core.model.License2;
import ch.dorlevan.nxdroid.core.model.TaskStatus;
import ch.dorlevan.nxdroid.core.persistence.entities.ReportEvent;
import ch.dorlevan.nxdroid.core.persistence.entities.ReportTask;
import ch.dorlevan.nxdroid.core.subscribers.JobExecutorAgentSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.ReportSubscriber;
import ch.dorlevan.nxdroid.lib.events.listener.JobExecutionListener;
import ch.dorlevan.nxdroid.lib.reports.ReportFactory;
import ch.dorlevan.nxdroid.lib.reports.TaskReport;
import ch.dorlevan.nxdroid.lib.test.RunningFactory;
import ch.dorlevan.nxdroid.lib.test.RunningJob;
import ch.dorlevan.nxdroid.lib.test.RunningTask;

public final class JobEventDispatcher
		extends AsyncDispatcher
		implements JobExecutorAgentSubscriber.JobExecutorAgentListener, ReportSubscriber.Listener {
	
	/**
	 * Last values from onUpdatedProgress, zeroed at job start and end; cycle, task and cycle-end
	 * events copy them rather than computing progress.
	 */
	private float jobProgress = 0f;
	private float repetitionProgress = 0f;
	/**
	 * Set when a task ends CancelledUser so that onJobEnded does not post a second
	 * MSG_JOB_CANCELLED; cleared by onJobTriggered.
	 */
	private boolean cancelled = false;
	/**
	 * Cycle and task index from the last onTaskStarted. A repetition's details reach onRttData
	 * before the cycle and task index are set on them, so its task takes these.
	 */
	private int taskCycle = 0;
	private int taskIndex = 0;

	/**
	 * Each value has a case in dispatch; a new value needs both a case there and a callback that
	 * posts it.
	 */
	public enum JobEventType {
		MSG_WEB_VIEW_NEED_REFRESH,
		MSG_TASK_STARTED,
		MSG_TASK_ENDED,
		MSG_RTT_DATA,
		MSG_JOB_CANCELLED,
		MSG_CYCLE_STARTED,
		MSG_CYCLE_END,
		MSG_JOB_STARTED,
		MSG_JOB_END,
		MSG_NEW_TASK_REPORT,
		MSG_NEW_THROUGHPUT,
		MSG_JOB_TASK_PROGRESS_UPDATED,
		MSG_PLAYER_REQUESTED,
		MSG_SMS_UPDATE_STATE
	}

	public JobEventDispatcher(Logger logger) {
		super(logger);
	}

	@Override
	public final void onCycleEnd() {
		Settings2 event = new Settings2(JobEventType.MSG_CYCLE_END);
		// Progress is stored as a float, so it boxes to the Float that dispatch casts to.
		event.put("jobProgressKey", jobProgress);
		event.put("repetitionProgressKey", repetitionProgress);
		subscribe(event);
	}
	
	/**
	 * The counts and spec are ignored; listeners get only the stored progress.
	 */
	@Override
	public final void onCycleStarted(int cycleCount, int taskCount, NamedSpec info) {
		Settings2 event = new Settings2(JobEventType.MSG_CYCLE_STARTED);
		event.put("jobProgressKey", jobProgress);
		event.put("repetitionProgressKey", repetitionProgress);
		subscribe(event);
	}
	
	/**
	 * This and the next two callbacks post nothing, so listeners hear no event for them.
	 */
	@Override
	public final void onJobDetails(JobDetails info) {}
	
	@Override
	public final void onJobSpec(JobSpec jobSpec) {}
	
	@Override
	public final void onLoopRepeated(JobSpec jobSpec, LoopSpec loopSpec, int repeatCount) {}
	
	@Override
	public final void onTaskStarted(JobSpec jobSpec, LoopSpec loopSpec, int cycleCount, int taskCount) {
		taskCycle = cycleCount;
		taskIndex = taskCount;
		Settings2 event = new Settings2(JobEventType.MSG_TASK_STARTED);
		event.put("jobProgressKey", jobProgress);
		event.put("repetitionProgressKey", repetitionProgress);
		// A fresh RunningTask is built from the spec, loop spec and counters for each event.
		event.put("taskKey", RunningFactory.createRunningTask(jobSpec, loopSpec, cycleCount, taskCount));
		subscribe(event);
	}
	
	@Override
	public final void onTaskEnded(JobSpec jobSpec, LoopSpec loopSpec, TaskStatus taskStatus, int loopCount, int taskCount) {
		// The same RunningTask goes into both the ended event and the cancel event, so listeners
		// receive one object for both.
		RunningTask task = RunningFactory.createRunningTask(jobSpec, loopSpec, loopCount, taskCount);
		Settings2 event = new Settings2(JobEventType.MSG_TASK_ENDED);
		event.put("jobProgressKey", jobProgress);
		event.put("repetitionProgressKey", repetitionProgress);
		event.put("taskKey", task);
		subscribe(event);
		
		// The cancel event is queued after MSG_TASK_ENDED for the same task.
		if (taskStatus == TaskStatus.CancelledUser) {
			Settings2 eventCancelled = new Settings2(JobEventType.MSG_JOB_CANCELLED);
			eventCancelled.put("taskCancelledKey", task);
			cancelled = true;
			subscribe(eventCancelled);
		}
	}

	@Override
	public final void onUpdatedProgress(float jobProgress, float repetitionProgress) {
		Settings2 event = new Settings2(JobEventType.MSG_JOB_TASK_PROGRESS_UPDATED);
		event.put("jobProgressKey", jobProgress);
		event.put("repetitionProgressKey", repetitionProgress);
		subscribe(event);

		this.jobProgress = jobProgress;
		this.repetitionProgress = repetitionProgress;
	}

	@Override
	public final void onWebViewNeedRefresh(WebView webView) {
		Settings2 event = new Settings2(JobEventType.MSG_WEB_VIEW_NEED_REFRESH);
		event.put("webViewKey", webView);
		subscribe(event);
	}
	
	@Override
	public final void onJobStarted(TestSpec spec) {
		// Reset before posting so the new job's cycle and task events don't carry the previous
		// job's progress. The literals must stay float, as dispatch casts these values to Float.
		jobProgress = 0f;
		repetitionProgress = 0f;
		Settings2 event = new Settings2(JobEventType.MSG_JOB_STARTED);
		event.put("jobProgressKey", 0f);
		event.put("repetitionProgressKey", 0f);
		event.put("jobKey", RunningFactory.createRunningJob(spec, 0));
		subscribe(event);
	}
	
	@Override
	public final void onJobEnded(JobStatus status) {
		// A task-level cancel already sets cancelled, so this job-level cancel, with a null task,
		// is posted only when the job ended CancelledUser without one; any other status posts just
		// MSG_JOB_END.
		if(!cancelled && status == JobStatus.CancelledUser) {
			Settings2 eventCancelled = new Settings2(JobEventType.MSG_JOB_CANCELLED);
			eventCancelled.put("taskCancelledKey", null);
			subscribe(eventCancelled);
		}
		Settings2 event = new Settings2(JobEventType.MSG_JOB_END);
		// The end event always reports 1f for both, even for a cancelled job; the stored progress
		// is zeroed after posting.
		event.put("jobProgressKey", 1f);
		event.put("repetitionProgressKey", 1f);
		subscribe(event);
		repetitionProgress = 0f;
		jobProgress = 0f;
	}
	
	@Override
	public final void onJobTriggered(License2 license, JobTrigger jobTrigger, TestSpec spec) {
		// Only clears the cancel flag for the coming run; no event is posted.
		this.cancelled = false;
	}
	
	@Override
	public final void onEventReport(ReportEvent eventReport) {}
	
	@Override
	public final void onTaskReport(ReportTask taskReport) {
		Settings2 event = new Settings2(JobEventType.MSG_NEW_TASK_REPORT);
		// The persistence entity is converted to a TaskReport on the caller's thread, before
		// queueing.
		event.put("taskReportKey", ReportFactory.createTaskReport(taskReport));
		subscribe(event);
	}
	
	@Override
	public final void onMessage(String message) {}
	
	@Override
	public final void onYouTubePlayerRequested() {
		subscribe(new Settings2(JobEventType.MSG_PLAYER_REQUESTED));
	}
	
	@Override
	public final void onRttData(JobDetails jobDetails) {
		// Only SmallParamsSnapshot details with non-null channels produce an event; all other
		// details are dropped.
		if(jobDetails instanceof SmallParamsSnapshot) {
			SmallParams snapshot = (SmallParamsSnapshot)jobDetails;
			if(snapshot.channels != null) {
				Settings2 event = new Settings2(JobEventType.MSG_RTT_DATA);
				// dispatch casts this value to Integer for onTaskRttData.
				event.put("rttPingValue", snapshot.channels);
				event.put("taskKey", RunningFactory.createRunningTask(jobDetails.getSpec(), jobDetails.getLoopSpec(),
						taskCycle, taskIndex));
				subscribe(event);
			}
		}
	}
	
	@Override
	public final void onJobStatusChanged(JobStatus newStatus) {}
	
	@Override
	public final void onJobListChanged() {}
	
	@Override
	public final void onCallListChanged() {}
	
	@Override
	public final void onFeedbackListChanged() {}
	
	@Override
	public final void onNewThroughput(long bytes, int duration) {
		// Bits per unit of duration, using integer division: 125000 bytes over 1000 gives
		// 8*125000/1000 = 1000, and 10 bytes over 3 gives 80/3 = 26. A duration of zero or less
		// reports 0 instead of dividing by zero.
		long throughput = 0;
		if(duration > 0) {
			throughput = (8*bytes) / (duration);
		}
		
		Settings2 event = new Settings2(JobEventType.MSG_NEW_THROUGHPUT);
		// Boxed as Long, matching the cast in dispatch.
		event.put("throughputKey", throughput);
		subscribe(event);
	}
	
	@Override
	public final void dispatch(Object listener, Settings2 event) {
		// event.key must be a JobEventType and every listener a JobExecutionListener, or these
		// casts throw.
		JobEventType typedEvent = (JobEventType)event.key;
		JobExecutionListener jobExecutionListener = (JobExecutionListener)listener;
		switch(typedEvent) {
		case MSG_WEB_VIEW_NEED_REFRESH:
			jobExecutionListener.onWebViewNeedRefresh((WebView) event.get("webViewKey"));
			break;
			
		case MSG_JOB_TASK_PROGRESS_UPDATED:
			jobExecutionListener.onUpdatedProgress((Float) event.get("jobProgressKey"),
					(Float) event.get("repetitionProgressKey"));
			break;
			
		case MSG_CYCLE_STARTED:
			jobExecutionListener.onCycleStartedWithJobProgress((Float) event.get("jobProgressKey"),
					(Float) event.get("repetitionProgressKey"));
			break;
		case MSG_TASK_STARTED:
			jobExecutionListener.onTaskStarted((RunningTask) event.get("taskKey"),
					(Float) event.get("jobProgressKey"), (Float) event.get("repetitionProgressKey"));
			break;
		case MSG_TASK_ENDED:
			jobExecutionListener.onTaskEnded((RunningTask) event.get("taskKey"),
					(Float) event.get("jobProgressKey"), (Float) event.get("repetitionProgressKey"));
			break;
		case MSG_JOB_STARTED:
			jobExecutionListener.onJobStarted((RunningJob) event.get("jobKey"),
					(Float) event.get("jobProgressKey"), (Float) event.get("repetitionProgressKey"));
			break;
			
		case MSG_CYCLE_END:
			jobExecutionListener.onCycleEndedWithJobProgress((Float) event.get("jobProgressKey"),
					(Float) event.get("repetitionProgressKey"));
			break;
		case MSG_RTT_DATA:
			jobExecutionListener.onTaskRttData((RunningTask) event.get("taskKey"), (Integer) event.get("rttPingValue"));
			break;
			
		case MSG_NEW_THROUGHPUT:
			jobExecutionListener.onNewThroughputInfo((Long) event.get("throughputKey"));
			break;
			
		case MSG_JOB_CANCELLED:
			// The task is null when the cancel came from onJobEnded rather than onTaskEnded.
			jobExecutionListener.onCancel((RunningTask) event.get("taskCancelledKey"));
			break;
		case MSG_JOB_END:
			jobExecutionListener.onJobEndedWithJobProgress((Float) event.get("jobProgressKey"),
					(Float) event.get("repetitionProgressKey"));
			break;
		case MSG_NEW_TASK_REPORT:
			jobExecutionListener.onTaskResult((TaskReport) event.get("taskReportKey"));
			break;
		case MSG_PLAYER_REQUESTED:
			jobExecutionListener.onYouTubePlayerRequested();
			break;
		case MSG_SMS_UPDATE_STATE:
			// Both values come straight from onSmsUpdateState below, under the same keys.
			jobExecutionListener.onSmsUpdateState((Integer) event.get("smsIterationKey"), (String) event.get("smsStatusKey"));
			break;
		}
	}

	@Override
	public final void onSmsUpdateState(Integer sms_iteration, String sms_state) {
		Settings2 event = new Settings2(JobEventType.MSG_SMS_UPDATE_STATE);
		event.put("smsIterationKey", sms_iteration);
		event.put("smsStatusKey", sms_state);
		subscribe(event);
	}
}

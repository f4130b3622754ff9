package ch.dorlevan.nxdroid.core.subscribers;

import android.webkit.WebView;

import ch.dorlevan.event.AsyncDispatcher;
import ch.dorlevan.event.Settings2;
import ch.dorlevan.log.Logger;
import ch.dorlevan.nxdroid.core.jobs.api.JobDetails;
import ch.dorlevan.nxdroid.core.jobs.specs.JobSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.NamedSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.TestSpec;
import ch.dorlevan.nxdroid.core.model.JobStatus;
import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.nxdroid.core.model.License2;
import ch.dorlevan.nxdroid.core.model.TaskStatus;

/**
 * Relays the job executor's messages (Settings2 bundles keyed by JobExecutionMessage, built by
 * JobExecutorAgent) to its listeners, one worker thread, in order.
 */
public class JobExecutorAgentSubscriber extends AsyncDispatcher<JobExecutorAgentSubscriber.JobExecutorAgentListener> {

	public static enum JobExecutionMessage {
		MSG_JOB_PROGRESS,
		MSG_ON_REPETITION_STARTED,
		MSG_ON_REPETITION_ENDED,
		MSG_ON_RESULT,
		MSG_JOB_STARTING,
		MSG_JOB_STARTED,
		MSG_JOB_ENDING,
		MSG_JOB_ENDED,
		MSG_CYCLE_STARTING,
		MSG_CYCLE_STARTED,
		MSG_CYCLE_ENDING,
		MSG_CYCLE_ENDED,
		MSG_PLAYER_REQUESTED,
		MSG_TASK_STARTING,
		MSG_TASK_STARTED,
		MSG_TASK_ENDING,
		MSG_TASK_ENDED,
		MSG_WEBVIEW_NEED_REFRESH,
		MSG_LOG,
		MSG_BYTES_TRANSFERRED,
		MSG_SMS_UPDATE_STATE,
	}

	public interface JobExecutorAgentListener {
		public void onCycleEnd();
		public void onCycleStarted(int cycleCount, int taskCount, NamedSpec info);
		public void onJobDetails(JobDetails info);
		public void onJobSpec(JobSpec jobSpec);
		public void onLoopRepeated(JobSpec jobSpec, LoopSpec loopSpec, int repeatCount);
		public void onTaskStarted(JobSpec jobSpec, LoopSpec loopSpec, int cycleCount, int taskCount);
		public void onTaskEnded(JobSpec jobSpec, LoopSpec loopSpec, TaskStatus taskStatus, int loopCount, int taskCount);
		public void onUpdatedProgress(float jobProgress, float repetitionProgress);
		public void onWebViewNeedRefresh(WebView webView);
		public void onJobStarted(TestSpec spec);
		public void onJobEnded(JobStatus status);
		public void onJobTriggered(License2 license, JobTrigger jobTrigger, TestSpec spec);
		public void onMessage(String message);
		public void onYouTubePlayerRequested();
		public void onRttData(JobDetails jobDetails);
		public void onJobStatusChanged(JobStatus newStatus);
		public void onNewThroughput(long bytes, int duration);
		public void onSmsUpdateState(Integer smsIteration, String smsState);
	}

	public JobExecutorAgentSubscriber(Logger logger) {
		super(logger);
	}

	private static int intOf(Object value) {
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	private static float floatOf(Object value) {
		return value instanceof Number ? ((Number) value).floatValue() : 0f;
	}

	private static long longOf(Object value) {
		return value instanceof Number ? ((Number) value).longValue() : 0L;
	}

	/**
	 * The STARTING step of cycles and the ENDING steps of the job and of tasks have no callback of
	 * their own; the job's STARTING step reports the trigger and a cycle's ENDING step its status.
	 */
	@Override
	public final void dispatch(JobExecutorAgentListener l, Settings2 m) {
		switch ((JobExecutionMessage) m.key) {
		case MSG_JOB_PROGRESS:
			l.onUpdatedProgress(floatOf(m.get("param_overall_progress")), floatOf(m.get("param_repetition_progress")));
			break;
		case MSG_ON_REPETITION_STARTED:
			l.onLoopRepeated((JobSpec) m.get("param_repetition_spec"), (LoopSpec) m.get("param_loop_spec"), intOf(m.get("param_current_repetition")));
			break;
		case MSG_ON_REPETITION_ENDED:
			l.onRttData((JobDetails) m.get("param_task_result"));
			break;
		case MSG_ON_RESULT:
			l.onJobDetails((JobDetails) m.get("param_task_result"));
			break;
		case MSG_JOB_STARTING:
			l.onJobTriggered((License2) m.get("param_license"), (JobTrigger) m.get("param_session_trigger"), (TestSpec) m.get("param_main_spec"));
			break;
		case MSG_JOB_STARTED:
			l.onJobStarted((TestSpec) m.get("param_main_spec"));
			break;
		case MSG_JOB_ENDED:
			l.onJobEnded((JobStatus) m.get("param_job_status"));
			break;
		case MSG_CYCLE_STARTED:
			l.onCycleStarted(intOf(m.get("param_current_cycle")), intOf(m.get("param_cycle_total_cycle")), (NamedSpec) m.get("param_cycle_spec"));
			break;
		case MSG_CYCLE_ENDING:
			l.onJobStatusChanged((JobStatus) m.get("param_job_status"));
			break;
		case MSG_CYCLE_ENDED:
			l.onCycleEnd();
			break;
		case MSG_PLAYER_REQUESTED:
			l.onYouTubePlayerRequested();
			break;
		case MSG_TASK_STARTING:
			l.onJobSpec((JobSpec) m.get("param_repetition_spec"));
			break;
		case MSG_TASK_STARTED:
			l.onTaskStarted((JobSpec) m.get("param_repetition_spec"), (LoopSpec) m.get("param_loop_spec"),
					intOf(m.get("param_current_cycle")), intOf(m.get("param_current_task")));
			break;
		case MSG_TASK_ENDED:
			l.onTaskEnded((JobSpec) m.get("param_repetition_spec"), (LoopSpec) m.get("param_loop_spec"), (TaskStatus) m.get("param_task_status"),
					intOf(m.get("param_current_cycle")), intOf(m.get("param_current_task")));
			break;
		case MSG_WEBVIEW_NEED_REFRESH:
			l.onWebViewNeedRefresh((WebView) m.get("param_web_view"));
			break;
		case MSG_LOG:
			l.onMessage((String) m.get("param_log_string"));
			break;
		case MSG_BYTES_TRANSFERRED:
			l.onNewThroughput(longOf(m.get("param_bytes_transferred")), intOf(m.get("param_seconds_delta")));
			break;
		case MSG_SMS_UPDATE_STATE:
			l.onSmsUpdateState((Integer) m.get("param_sms_iteration"), (String) m.get("param_sms_state"));
			break;
		default:
			break;
		}
	}

}

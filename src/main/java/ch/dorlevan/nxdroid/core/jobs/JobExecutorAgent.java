/*
 * Runs one job at a time for a host. startJob builds a root StartTask from a JobSpec and moves the
 * agent from idle to running. onJobEvent receives messages posted by the task tree, updates the
 * cycle, task and repetition counters, and turns most messages into Settings2 messages for the
 * host. The state goes from idle to running on start, to finished when the root task reports a
 * ChildStopMessage, and back to idle only through reset, so a host must call reset before the next
 * startJob or it gets BUSY. onTick feeds timer progress and the bearer into the running job, the
 * trigger and call callbacks forward control messages down the task tree, and snapshot exposes the
 * counters.
 */
package ch.dorlevan.nxdroid.core.jobs;

import static ch.dorlevan.nxdroid.core.subscribers.JobExecutorAgentSubscriber.JobExecutionMessage.*;

import android.content.Context;
import android.webkit.WebView;

import ch.dorlevan.event.Settings2;
import ch.dorlevan.log.Logger;
import ch.dorlevan.nxdroid.core.event.CallEventType;
import ch.dorlevan.nxdroid.core.jobs.api.JobDetails;
import ch.dorlevan.nxdroid.core.jobs.base.Message;
import ch.dorlevan.nxdroid.core.jobs.specs.JobSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.TestSpec;
import ch.dorlevan.nxdroid.core.jobs.tasks.base.TaskConfig;
import ch.dorlevan.nxdroid.core.jobs.tasks.base.range.SizedBox;
import ch.dorlevan.nxdroid.core.jobs.tasks.impl.ChainTask;
import ch.dorlevan.nxdroid.core.jobs.tasks.impl.RatForcingJob;
import ch.dorlevan.nxdroid.core.jobs.tasks.impl.RetryTask;
import ch.dorlevan.nxdroid.core.jobs.tasks.impl.SequenceTask;
import ch.dorlevan.nxdroid.core.jobs.tasks.impl.StartTask;
import ch.dorlevan.nxdroid.core.jobs.tasks.impl.WebBrowsingJobTask;
import ch.dorlevan.nxdroid.core.jobs.tasks.impl.YouTubePingTask;
import ch.dorlevan.nxdroid.core.jobs.tasks.impl.sms.SmsJobTaskManager;
import ch.dorlevan.nxdroid.core.jobs.util.ConnectivityHelper;
import ch.dorlevan.nxdroid.core.model.ConnectivityType;
import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.nxdroid.core.model.License2;
import ch.dorlevan.nxdroid.core.model.NetDirection;
import ch.dorlevan.nxdroid.core.subscribers.CallDetectorSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.LogAgentSubscriber;
import ch.dorlevan.util.Strings;

import com.google.android.youtube.player.YouTubePlayer;

/**
 * Controls all aspects of the execution of a job (task).
 */
public final class JobExecutorAgent implements LogAgentSubscriber.LogAgentListener, CallDetectorSubscriber.Listener {

	/**
	 * Represents a set of capabilities the job executor must provide in order to
	 * function properly.
	 */
	public static interface JobTaskHost {
		void addCallListener(CallDetectorSubscriber.Listener l);
		void addLogListener(LogAgentSubscriber.LogAgentListener l);
		void removeCallListener(CallDetectorSubscriber.Listener l);
		boolean isTaskRunning();
		void pauseTask();
		void resumeTask();
		void onMessage(Settings2 messages);
		void onTick(long bytesTransferred, NetDirection dir);
	}

	/**
	 * Result codes of startJob as plain int constants; startJob itself returns only BUSY or
	 * STARTED.
	 */
	public final static class StartResult {
		private StartResult() {}

		public static final int
		BUSY = 1,
		FAILED = 2,
		STARTED = 3;

		private static final int[] enumVals = {BUSY, FAILED, STARTED};
	}

	/**
	 * Lifecycle values held in state: IDLE to RUNNING in startJob, RUNNING to FINISHED when the
	 * root task stops, and any state to IDLE in reset; isCancelling reports FINISHED.
	 */
	final static class JobState {
		private JobState() {}

		public static final int
		IDLE = 1,
		RUNNING = 2,
		FINISHED = 3;

		private static final int[] enumVals = {IDLE, RUNNING, FINISHED};
	}

	public final Context context;
	public Logger agent = null;
	public boolean debug = false;
	public String name = null;
	public String tag = null;
	public String license = null;
	public ConnectivityHelper connectivityHelper;

	// The host taking over the role of all emitted messages.
	private JobTaskHost listener;

	/**
	 * Root of the running task tree, non-null from startJob until the ChildStopMessage arrives.
	 * sendTaskEvent, refreshWebView and loadVideo send to it without a check, so they need a job
	 * in progress.
	 */
	private StartTask rootTask;
	private int state = JobState.IDLE;
	/**
	 * Set while a ChainTask call interruption holds the host task paused; while set, a
	 * connectivity change or a trigger-precondition change does not cancel the job.
	 */
	private boolean paused = false;
	private WebView webView = null;
	/**
	 * Last non-null bearer passed to onTick, compared against the next one to detect a
	 * connectivity change; reset clears it.
	 */
	private ConnectivityType connectivity = null;
	/**
	 * triggerArmed and sessionFlag come from startJob's onEvent and sessionStartType; both must be
	 * true for onTriggerPreconditionsChanged to cancel the job.
	 */
	private boolean triggerArmed;
	private boolean sessionFlag;
	/**
	 * Set by setPaused; while true, onTick neither checks connectivity nor posts progress, but it
	 * still records the bearer.
	 */
	private boolean ticksPaused = false;

	/**
	 * Progress counters, null until their first event. currentCycle and currentTask count from 0:
	 * the first cycle event sets currentCycle to 0, the next to 1. currentTask goes back to null
	 * with each new cycle and indexes the spec list of the root spec's next group.
	 */
	private Integer currentCycle;
	private Integer currentCycleSpec;
	private Integer currentTask;
	private Integer taskCount;
	private JobSpec currentTaskSpec;
	private Integer repetition;
	private Integer repetitions;

	/**
	 * Registers itself as the host's log listener at once, so the host must be non-null. Every
	 * construction also clears the global JobFlags.enabled.
	 */
	public JobExecutorAgent(Context context, JobTaskHost listener, Logger agent, boolean debug, String name) {
		this.context = context;
		this.agent = agent;
		this.debug = debug;
		this.name = name;
		this.connectivityHelper = new ConnectivityHelper(context);
		this.listener = listener;
		listener.addLogListener(this);
		state = JobState.IDLE;
		JobFlags.enabled = false;
	}

	/**
	 * Transitions to a new state.
	 * Resets state as needed.
	 */
	private synchronized void setState(int state) {
		// Important transitions
		if (this.state == JobState.IDLE) {
			// Leaving IDLE for RUNNING, and FINISHED for IDLE, both clear the cycle and task
			// counters, so a new job does not report the previous job's positions; repetition and
			// repetitions are not cleared here.
			if (state == JobState.RUNNING) {
				this.currentCycle = null;
				this.currentCycleSpec = null;
				this.currentTask = null;
				this.taskCount = null;
				this.currentTaskSpec = null;
			}
		} else if (this.state == JobState.RUNNING) {
		} else if (this.state == JobState.FINISHED) {
			if (state == JobState.IDLE) {
				this.currentCycle = null;
				this.currentCycleSpec = null;
				this.currentTask = null;
				this.taskCount = null;
				this.currentTaskSpec = null;
			}
		}
		this.state = state;
	}

	/**
	 * Accepts a job only in IDLE. A root task still present while idle is stopped with
	 * postFlag(false) before it is replaced. JobTask.create must yield a StartTask for this spec,
	 * or the cast throws. The call listener is added before rootTask.start(), and the state
	 * becomes RUNNING only after start returns.
	 */
	public final synchronized int startJob(final License2 license, JobTrigger trigger, JobSpec spec, String tag, String licenseAsString, boolean sessionStartType, boolean onEvent) {
		if(!isIdle())
			return StartResult.BUSY;

		if(rootTask != null) {
			rootTask.postFlag(false);
			log("WARNING! There was a pending job that had to be canceled to start a new one.");
		}

		rootTask = (StartTask)JobTask.create(spec, this);
		rootTask.endpoint = license;
		rootTask.pingConfig = trigger;
		this.tag = tag;
		this.license = licenseAsString;
		this.triggerArmed = onEvent;
		listener.addCallListener(this);
		sessionFlag = sessionStartType;
		rootTask.start();
		setState(JobState.RUNNING);
		return StartResult.STARTED;
	}

	/**
	 * Only asks the root task to stop, with postFlag(true); the state changes once the task tree
	 * reports ChildStopMessage.
	 */
	public final synchronized void cancelJob() {
		if(rootTask != null)
			rootTask.postFlag(true);
	}

	/**
	 * Dispatches on the message's type, and a type not listed is ignored. Most branches build one
	 * Settings2 message keyed by an MSG_ constant and hand it to the host; some also update the
	 * counters that snapshot reads.
	 */
	public final synchronized void onJobEvent(Message message) {
		if (message instanceof SizedBox) {
			if(listener != null) {
				SizedBox params = (SizedBox) message;
				Settings2 messages = new Settings2(MSG_JOB_PROGRESS);
				messages.put("param_overall_progress", params.height);
				messages.put("param_cycle_progress", params.depth);
				messages.put("param_task_progress", params.end);
				messages.put("param_repetition_progress", params.start);
				listener.onMessage(messages);
			}
		} else if (message instanceof JobTask.ChildStopMessage) {
			// Ends the job: drops the root task and moves to FINISHED, where the agent stays until
			// reset.
			rootTask = null;
			setState(JobState.FINISHED);
			repetition = null;
		} else if (message instanceof RetryTask.RetryEvent) {
			final RetryTask.RetryEvent params = (RetryTask.RetryEvent) message;
			if(listener != null) {
				// Counts repetitions from 0 within the current task; ItemStartEvent and the end of
				// the job set it back to null.
				repetition = repetition != null ? repetition + 1 : 0;
				Settings2 messages = new Settings2(MSG_ON_REPETITION_STARTED);
				messages.put("param_repetition_spec", params.startData);
				messages.put("param_loop_spec", params.taskData);
				messages.put("param_current_cycle", currentCycle);
				messages.put("param_current_task", currentTask);
				messages.put("param_current_repetition", params.attemptIndex);
				listener.onMessage(messages);
			}
		} else if (message instanceof RetryTask.RetryResultEvent) {
			final RetryTask.RetryResultEvent params = (RetryTask.RetryResultEvent) message;
			if(listener != null) {
				Settings2 messages = new Settings2(MSG_ON_REPETITION_ENDED);
				messages.put("param_repetition_spec", params.startData);
				messages.put("param_loop_spec", params.taskData);
				messages.put("param_current_cycle", currentCycle);
				messages.put("param_current_task", currentTask);
				messages.put("param_current_repetition", params.attemptIndex);
				messages.put("param_task_result", params.payload);
				listener.onMessage(messages);
			}
		} else if (message instanceof JobDetails) {
			final JobDetails params = (JobDetails) message;
			if(listener != null) {
				Settings2 messages = new Settings2(MSG_ON_RESULT);
				messages.put("param_task_result", params);
				messages.put("param_current_cycle", currentCycle);
				messages.put("param_current_task", currentTask);
				messages.put("param_current_repetition", params.getPriority());
				listener.onMessage(messages);
			}
		} else if (message instanceof StartTask.PingEvent) {
			final StartTask.PingEvent params = (StartTask.PingEvent) message;
			if(listener != null) {
				Settings2 messages = new Settings2(MSG_JOB_STARTING);
				messages.put("param_license", params.target);
				messages.put("param_session_trigger", params.settings);
				messages.put("param_main_spec", params.getMainSpec());
				listener.onMessage(messages);
			}
		} else if (message instanceof StartTask.PauseEvent) {
			final StartTask.PauseEvent params = (StartTask.PauseEvent) message;
			if(listener != null) {
				Settings2 messages = new Settings2(MSG_JOB_STARTED);
				messages.put("param_main_spec", params.getMainSpec());
				listener.onMessage(messages);
			}
		} else if (message instanceof StartTask.StopEvent) {
			final StartTask.StopEvent params = (StartTask.StopEvent) message;
			if(listener != null) {
				Settings2 messages = new Settings2(MSG_JOB_ENDING);
				messages.put("param_main_spec", params.getMainSpec());
				messages.put("param_job_status", StartTask.getJobStatus());
				listener.onMessage(messages);
			}
		} else if (message instanceof StartTask.CompleteEvent) {
			final StartTask.CompleteEvent params = (StartTask.CompleteEvent) message;
			if(listener != null) {
				Settings2 messages = new Settings2(MSG_JOB_ENDED);
				messages.put("param_main_spec", params.getMainSpec());
				messages.put("param_job_status", StartTask.getJobStatus());
				listener.onMessage(messages);
			}
		} else if (message instanceof RatForcingJob.ConnectionEvent) {
			final RatForcingJob.ConnectionEvent params = (RatForcingJob.ConnectionEvent) message;
			if(listener != null) {
				Settings2 messages = new Settings2(MSG_CYCLE_STARTING);
				messages.put("param_cycle_spec", params.namedSpec);
				listener.onMessage(messages);
			}
		} else if (message instanceof ch.dorlevan.nxdroid.core.jobs.tasks.impl.RatForcingJob.TechnologyState) {
			final ch.dorlevan.nxdroid.core.jobs.tasks.impl.RatForcingJob.TechnologyState params = (ch.dorlevan.nxdroid.core.jobs.tasks.impl.RatForcingJob.TechnologyState) message;
			// A new cycle bumps the cycle index (null to 0, then 1, 2), reads the repetitions of
			// the root spec's next loop spec and restarts the per-task tracking for this cycle.
			currentCycle = currentCycle != null ? currentCycle + 1 : 0;
			currentCycleSpec = rootTask.spec.getNextLoopSpec().repetitions;
			currentTask = null;
			taskCount = null;
			currentTaskSpec = null;
			if(listener != null) {
				Settings2 messages = new Settings2(MSG_CYCLE_STARTED);
				messages.put("param_current_cycle", params.fromTech);
				messages.put("param_cycle_total_cycle", params.toTech);
				messages.put("param_cycle_spec", params.namedSpec);
				listener.onMessage(messages);
			}
		} else if (message instanceof RatForcingJob.ResultEvent) {
			final RatForcingJob.ResultEvent params = (RatForcingJob.ResultEvent) message;
			if(listener != null) {
				Settings2 messages = new Settings2(MSG_CYCLE_ENDING);
				messages.put("param_job_status", params.status);
				listener.onMessage(messages);
			}
		} else if (message instanceof RatForcingJob.StatusEvent) {
			final RatForcingJob.StatusEvent params = (RatForcingJob.StatusEvent) message;
			if(listener != null) {
				Settings2 messages = new Settings2(MSG_CYCLE_ENDED);
				messages.put("param_job_status", params.status);
				listener.onMessage(messages);
			}
		} else if (message instanceof YouTubePingTask.StartEvent) {
			if(listener != null) {
				Settings2 messages = new Settings2(MSG_PLAYER_REQUESTED);
				listener.onMessage(messages);
			}
		} else if (message instanceof ch.dorlevan.nxdroid.core.jobs.tasks.impl.SequenceTask.ItemStartEvent) {
			final ch.dorlevan.nxdroid.core.jobs.tasks.impl.SequenceTask.ItemStartEvent params = (ch.dorlevan.nxdroid.core.jobs.tasks.impl.SequenceTask.ItemStartEvent) message;
			// Advances the task index within the cycle and takes the matching spec from the root
			// spec's next group. With 3 specs the indexes run 0, 1, 2, and a fourth ItemStartEvent
			// in the same cycle would make get(3) throw IndexOutOfBoundsException.
			currentTask = currentTask != null ? currentTask + 1 : 0;
			taskCount = rootTask.spec.getNextGroupSpec().specs.size();
			JobSpec spec = rootTask.spec.getNextGroupSpec().specs.get(currentTask);
			currentTaskSpec = spec.getNextLoopSpec().task;
			repetition = null;
			repetitions = spec.getNextLoopSpec().repetitions;
			if(listener != null) {
				Settings2 messages = new Settings2(MSG_TASK_STARTING);
				messages.put("param_repetition_spec", params.item);
				messages.put("param_loop_spec", params.detail);
				messages.put("param_current_cycle", params.duration);
				messages.put("param_current_task", params.index);
				listener.onMessage(messages);
			}
		} else if (message instanceof SequenceTask.ItemRetryEvent) {
			final SequenceTask.ItemRetryEvent params = (SequenceTask.ItemRetryEvent) message;
			if(listener != null) {
				Settings2 messages = new Settings2(MSG_TASK_STARTED);
				messages.put("param_repetition_spec", params.item);
				messages.put("param_loop_spec", params.detail);
				messages.put("param_current_cycle", params.duration);
				messages.put("param_current_task", params.index);
				listener.onMessage(messages);
			}
		} else if (message instanceof SequenceTask.ItemResultEvent) {
			final SequenceTask.ItemResultEvent params = (SequenceTask.ItemResultEvent) message;
			if(listener != null) {
				Settings2 messages = new Settings2(MSG_TASK_ENDING);
				messages.put("param_repetition_spec", params.item);
				messages.put("param_loop_spec", params.detail);
				messages.put("param_task_status", params.status);
				messages.put("param_current_cycle", params.duration);
				messages.put("param_current_task", params.index);
				listener.onMessage(messages);
			}
		} else if (message instanceof SequenceTask.ItemStatusEvent) {
			final SequenceTask.ItemStatusEvent params = (SequenceTask.ItemStatusEvent) message;
			if(listener != null) {
				Settings2 messages = new Settings2(MSG_TASK_ENDED);
				messages.put("param_repetition_spec", params.item);
				messages.put("param_loop_spec", params.detail);
				messages.put("param_task_status", params.status);
				messages.put("param_current_cycle", params.duration);
				messages.put("param_current_task", params.index);
				listener.onMessage(messages);
			}
		} else if (message instanceof ChainTask.StartEvent) {
			// A call interruption pauses the host task and tells the ChainTask whether the host
			// task is still running; CallEndEvent below undoes the pause.
			paused = true;
			listener.pauseTask();
			rootTask.sendToChild(new ChainTask.AcceptEvent(listener.isTaskRunning()));
		} else if (message instanceof ChainTask.CallEndEvent) {
			paused = false;
			listener.resumeTask();
		} else if (message instanceof WebBrowsingJobTask.WebViewReady) {
			if(listener != null) {
				WebBrowsingJobTask.WebViewReady params = (WebBrowsingJobTask.WebViewReady) message;
				Settings2 messages = new Settings2(MSG_WEBVIEW_NEED_REFRESH);
				messages.put("param_web_view", params.webView);
				listener.onMessage(messages);
			}
		} else if (message instanceof JobTask.StringMessage) {
			final JobTask.StringMessage params = (JobTask.StringMessage) message;
			Settings2 messages = new Settings2(MSG_LOG);
			messages.put("param_log_string", params.text);
			listener.onMessage(messages);
		} else if (message instanceof TaskConfig) {
			// The TaskConfig's getDuration is reported as bytes transferred and getRetries as the
			// seconds delta; the same duration, with getKind as the direction, also goes to the
			// host's onTick.
			final TaskConfig params = (TaskConfig) message;
			Settings2 messages = new Settings2(MSG_BYTES_TRANSFERRED);
			messages.put("param_bytes_transferred", params.getDuration());
			messages.put("param_seconds_delta", params.getRetries());
			listener.onMessage(messages);
			listener.onTick(params.getDuration(), params.getKind());
		} else if (message instanceof SmsJobTaskManager.SmsStatusEvent) {
			SmsJobTaskManager.SmsStatusEvent params = (SmsJobTaskManager.SmsStatusEvent)message;
			Settings2 messages = new Settings2(MSG_SMS_UPDATE_STATE);
			messages.put("param_sms_iteration", params.getRepetition());
			messages.put("param_sms_state", params.getStatus());
			listener.onMessage(messages);
		}
	}

	//
	// LOG
	//

	public final void log(String message) {
		// The message is passed to Strings.format as an argument, not as its format string.
		agent.log(Strings.format("[#JobExecutorAgent]: %s", message));
	}

	/**
	 * Appends the exception's text and its full stack trace to the message.
	 */
	public final void logException(String message, Exception e) {
		log(message + " - Exception: " + e +"\n" +Strings.getStackTrace(e));
	}

	public final synchronized boolean isIdle() {
		return state == JobState.IDLE;
	}

	public final synchronized boolean isRunning() {
		return state == JobState.RUNNING;
	}

	public final synchronized boolean isCancelling() {
		return state == JobState.FINISHED;
	}

	/**
	 * Returns to IDLE from any state, so startJob accepts a job again, and detaches from call
	 * events. Forgetting the bearer means the next job's first tick cannot count as a connectivity
	 * change.
	 */
	public final synchronized void reset() {
		connectivity = null;
		setState(JobState.IDLE);
		listener.removeCallListener(this);
	}

	/**
	 * Only a change between two non-null bearers cancels: with bearer A recorded, a tick reporting
	 * B calls cancelJob, while a tick with null does not. The progress message is still posted
	 * after a cancel request, and the bearer is recorded even when no job runs or ticks are
	 * paused.
	 */
	public final synchronized void onTick(int tick, int totalTicks, ConnectivityType bearer) {
		if (rootTask != null && !ticksPaused) {
			if (!paused) {
				if (connectivity != null && bearer != null && bearer != connectivity) {
					log("Job cancelled due to a change in connectivity Type");
					cancelJob();
				}
			}
			if (rootTask instanceof StartTask)
				rootTask.postMessage(new JobTask.ProgressMessage(tick, totalTicks));
			else
				throw new IllegalStateException("Tick can only be invoked on root task.");
		}
		if (bearer != null)
			connectivity = bearer;
	}

	/**
	 * Driven by the core tick loop: true before its first tick, then false once a second. While
	 * paused, the ticks of the service logic (onTick) do not reach the running job.
	 */
	public final synchronized void setPaused(boolean paused) {
		ticksPaused = paused;
	}

	/**
	 * Cancels only a running job that was started with a session start type and onEvent set, and
	 * that is not paused by a call.
	 */
	@Override
	public final void onTriggerPreconditionsChanged() {
		synchronized (this) {
			if (state == JobState.RUNNING) {
				if (sessionFlag && triggerArmed && !paused) {
					log("Task cancelled due to trigger preconditions");
					rootTask.postFlag(true);
				}
			}
		}
	}

	/**
	 * Not synchronized, and it needs a root task; forwards the call state and its timestamp to the
	 * task tree.
	 */
	public final void sendTaskEvent(CallEventType eventType, long timestamp) {
		rootTask.sendToChild(new ChainTask.CallStateEvent(eventType, timestamp));
	}

	/**
	 * Only the Onebutton, Manual and Scheduled triggers reach the task tree, as a ResetMessage.
	 * Other triggers are ignored, and so is any trigger when no root task exists.
	 */
	@Override
	public final void onTriggerFired(JobTrigger trigger) {
		if (trigger == JobTrigger.Onebutton || trigger == JobTrigger.Manual || trigger == JobTrigger.Scheduled) {
			if (rootTask != null)
				rootTask.sendToChild(new JobTask.ResetMessage());
		}
	}

	/**
	 * Uses the same trigger filter as onTriggerFired and forwards the enabled flag as a
	 * ToggleMessage.
	 */
	@Override
	public final void onTriggerChanged(JobTrigger trigger, boolean enabled) {
		if (trigger == JobTrigger.Onebutton || trigger == JobTrigger.Manual || trigger == JobTrigger.Scheduled)
			if (rootTask != null)
				rootTask.sendToChild(new JobTask.ToggleMessage(enabled));
	}

	/**
	 * Copies the progress under the lock into JobParams fields whose names differ: timeout holds
	 * currentCycle, interval currentCycleSpec, delay currentTask, maxRuns taskCount, trigger
	 * currentTaskSpec, and retries the JobState value (1, 2 or 3). The root spec must be a
	 * TestSpec, or the cast throws.
	 */
	public final synchronized JobParams snapshot() {
		JobParams s = new JobParams();
		s.schedule = rootTask != null ? (TestSpec)rootTask.spec : null;
		s.timeout = currentCycle;
		s.interval = currentCycleSpec;
		s.delay = currentTask;
		s.maxRuns = taskCount;
		s.repetition = repetition;
		s.repetitions = repetitions;
		s.trigger = currentTaskSpec;
		s.retries = state;
		return s;
	}

	/**
	 * Needs a running job; hands the WebView and its title to the task tree as a WebViewReady.
	 */
	public final void refreshWebView(WebView w, String title) {
		rootTask.sendToChild(new WebBrowsingJobTask.WebViewReady(w, title));
	}

	/**
	 * Needs a running job; passes the player and video URL to the task tree as a
	 * PlayerAssignedEvent.
	 */
	public final void loadVideo(YouTubePlayer player, String videoUrl) {
		rootTask.sendToChild(new YouTubePingTask.PlayerAssignedEvent(player, videoUrl));
	}
}

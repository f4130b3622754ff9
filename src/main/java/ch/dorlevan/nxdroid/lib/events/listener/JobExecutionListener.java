package ch.dorlevan.nxdroid.lib.events.listener;

import android.webkit.WebView;

import ch.dorlevan.nxdroid.lib.reports.TaskReport;
import ch.dorlevan.nxdroid.lib.test.RunningJob;
import ch.dorlevan.nxdroid.lib.test.RunningTask;

/**
 * Hears the progress of a running test job.
 * Its methods do nothing; a listener overrides those it needs.
 */
public abstract class JobExecutionListener {
	public void onWebViewNeedRefresh(WebView webView) {
	}

	public void onUpdatedProgress(float jobProgress, float repetitionProgress) {
	}

	public void onCycleStartedWithJobProgress(float jobProgress, float repetitionProgress) {
	}

	public void onTaskStarted(RunningTask task, float jobProgress, float repetitionProgress) {
	}

	public void onTaskEnded(RunningTask task, float jobProgress, float repetitionProgress) {
	}

	public void onJobStarted(RunningJob job, float jobProgress, float repetitionProgress) {
	}

	public void onCycleEndedWithJobProgress(float jobProgress, float repetitionProgress) {
	}

	public void onTaskRttData(RunningTask task, int rtt) {
	}

	public void onTaskTransferredData(RunningTask task, int bytes) {
	}

	public void onNewThroughputInfo(long throughput) {
	}

	public void onCancel(RunningTask task) {
	}

	public void onJobEndedWithJobProgress(float jobProgress, float repetitionProgress) {
	}

	public void onTaskResult(TaskReport report) {
	}

	public void onYouTubePlayerRequested() {
	}

	public void onSmsUpdateState(Integer smsIteration, String smsState) {
	}
}

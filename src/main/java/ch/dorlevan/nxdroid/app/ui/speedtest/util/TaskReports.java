/*
 * Collects the latest report of each task type produced during a job and hands them back as a
 * list. The inner ReportListener2 acts only on onTaskResult, storing each report in the field for
 * its type and direction. Because it is an inner class, it writes straight into the enclosing
 * instance's fields. getReports reads those fields, and reset clears them, including job, so the
 * same instance can serve another run.
 */
package ch.dorlevan.nxdroid.app.ui.speedtest.util;

import android.webkit.WebView;

import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.events.listener.JobExecutionListener;
import ch.dorlevan.nxdroid.lib.reports.TaskReport;
import ch.dorlevan.nxdroid.lib.test.Job;
import ch.dorlevan.nxdroid.lib.test.RunningJob;
import ch.dorlevan.nxdroid.lib.test.RunningTask;

import java.util.LinkedList;
import java.util.List;

public final class TaskReports {

  /**
   * Listener that fills this instance's report fields. Being an inner class, it can only be
   * created with an enclosing TaskReports.
   */
  public ReportListener2 reportListener;

  public Job job;
  /**
   * One slot per task type and direction. Each holds the latest report received, or null if none
   * has arrived since the last reset.
   */
  public TaskReport pingReport;
  public TaskReport httpDownloadReport;
  public TaskReport httpUploadReport;
  TaskReport ftpDownloadReport;
  TaskReport ftpUploadReport;
  TaskReport browsingReport;
  TaskReport mtcCallReport;
  TaskReport mocCallReport;
  TaskReport videoStreamingReport;
  TaskReport smsReport;
  public TaskReport udpReport;

  /**
   * Fields already start as null, so calling reset gives a new instance the same state that a
   * reused one has after reset.
   */
  public TaskReports() {
    reset();
  }

  /**
   * Returns a new list of the non-null reports in a fixed order: ping, HTTP download, HTTP upload,
   * FTP download, FTP upload, browsing, MTC call, MOC call, video streaming, SMS, UDP. The list is
   * empty when no report has arrived.
   */
  public List<TaskReport> getReports() {
    final LinkedList<TaskReport> reportList = new LinkedList<TaskReport>();
    if (pingReport != null) {
      reportList.add(pingReport);
    }
    if (httpDownloadReport != null) {
      reportList.add(httpDownloadReport);
    }
    if (httpUploadReport != null) {
      reportList.add(httpUploadReport);
    }
    if (ftpDownloadReport != null) {
      reportList.add(ftpDownloadReport);
    }
    if (ftpUploadReport != null) {
      reportList.add(ftpUploadReport);
    }
    if (browsingReport != null) {
      reportList.add(browsingReport);
    }
    if (mtcCallReport != null) {
      reportList.add(mtcCallReport);
    }
    if (mocCallReport != null) {
      reportList.add(mocCallReport);
    }
    if (videoStreamingReport != null) {
      reportList.add(videoStreamingReport);
    }
    if (smsReport != null) {
      reportList.add(smsReport);
    }
    if (udpReport != null) {
      reportList.add(udpReport);
    }
    return reportList;
  }

  public void reset() {
    job = null;
    pingReport = null;
    httpDownloadReport = null;
    httpUploadReport = null;
    ftpDownloadReport = null;
    ftpUploadReport = null;
    browsingReport = null;
    mtcCallReport = null;
    mocCallReport = null;
    videoStreamingReport = null;
    smsReport = null;
    udpReport = null;
  }

  /**
   * Every callback except onTaskResult has an empty body, so progress, throughput, RTT, cycle and
   * cancel events leave the stored reports untouched.
   */
  public final class ReportListener2 extends JobExecutionListener {

    @Override
    public void onWebViewNeedRefresh(final WebView webView) {}

    @Override
    public void onUpdatedProgress(float progressPercentage, float secondsElapsed) {}

    @Override
    public void onNewThroughputInfo(final long throughputInbps) {}

    @Override
    public void onTaskStarted(RunningTask task, float progressPercentage, float secondsElapsed) {}

    @Override
    public void onTaskEnded(RunningTask task, float progressPercentage, float secondsElapsed) {}

    @Override
    public void onTaskTransferredData(RunningTask dataAppendingRunningTask, int amount) {}

    @Override
    public void onTaskRttData(RunningTask rttAppendingRunningTask, int rttms) {}

    @Override
    public void onJobStarted(RunningJob job, float progressPercentage, float secondsElapsed) {}

    @Override
    public void onJobEndedWithJobProgress(float progressPercentage, float secondsElapsed) {}

    @Override
    public void onCycleStartedWithJobProgress(float progressPercentage, float secondsElapsed) {}

    @Override
    public void onCycleEndedWithJobProgress(float progressPercentage, float secondsElapsed) {}

    @Override
    public void onCancel(RunningTask task) {}

    @Override
    public void onYouTubePlayerRequested() {}

    /**
     * Called with each finished task's report. A report whose type matches none of the branches
     * below is dropped.
     */
    @Override
    public void onTaskResult(TaskReport taskReport) {
      // Keep the latest report of each task type
      if (taskReport.getType() == Types.TaskType.Ping) {
        pingReport = taskReport;
      } else if (taskReport.getType() == Types.TaskType.Http || taskReport.getType() == Types.TaskType.HttpStreams) {
        if (taskReport.getNetDirection() == Types.NetDirection.Upload) {
          httpUploadReport = taskReport;
        } else {
          httpDownloadReport = taskReport;
        }
      } else if (taskReport.getType() == Types.TaskType.Ftp) {
        if (taskReport.getNetDirection() == Types.NetDirection.Upload) {
          ftpUploadReport = taskReport;
        } else {
          ftpDownloadReport = taskReport;
        }
      } else if (taskReport.getType() == Types.TaskType.Browsing) {
        browsingReport = taskReport;
      } else if (taskReport.getType() == Types.TaskType.MocCall) {
        mocCallReport = taskReport;
      } else if (taskReport.getType() == Types.TaskType.MtcCall) {
        mtcCallReport = taskReport;
      } else if (taskReport.getType() == Types.TaskType.VideoStreaming) {
        videoStreamingReport = taskReport;
      } else if (taskReport.getType() == Types.TaskType.SmsA) {
        smsReport = taskReport;
      } else if (taskReport.getType() == Types.TaskType.Udp) {
        udpReport = taskReport;
      }
    }

    @Override
    public void onSmsUpdateState(Integer sentSms, String type) {}
  }
}

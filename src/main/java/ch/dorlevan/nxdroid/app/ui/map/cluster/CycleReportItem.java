package ch.dorlevan.nxdroid.app.ui.map.cluster;

import android.content.Context;

import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.reports.CycleReport;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A test cycle on the map. ReportLoader fills the per-task sums and counts from the cycle's task
 * reports; the renderer turns the sums into means and writes the marker texts from them.
 */
public final class CycleReportItem extends BaseReportItem {
    public CycleReport report;
    Context context;

    /**
     * The task type when the cycle holds exactly one task report, otherwise null.
     */
    public Types.TaskType singleTaskType;

    // FTP and HTTP: sums of the positive averages by direction, their counts, and the tasks seen
    public long ftpUploadSum;
    public int ftpUploadCount;
    public long ftpDownloadSum;
    public int ftpDownloadCount;
    public int ftpTaskCount;
    public long httpUploadSum;
    public int httpUploadCount;
    public long httpDownloadSum;
    public int httpDownloadCount;
    public int httpTaskCount;

    // Video streaming and SMS: sums of the averages, successful tasks and tasks seen
    public long videoStreamingSum;
    public int videoStreamingSuccessCount;
    public int videoStreamingTaskCount;
    public long smsSum;
    public int smsSuccessCount;
    public int smsTaskCount;

    // Web browsing: sum of the transfer durations, their count and the tasks seen
    public long browsingDurationSum;
    public int browsingDurationCount;
    public int browsingTaskCount;

    // Ping and UDP: sum of the RTT averages, their count, executed and failed repetitions
    public long pingRttSum;
    public int pingRttCount;
    public int pingExecuted;
    public int pingFailed;
    public long udpRttSum;
    public int udpRttCount;
    public int udpExecuted;
    public int udpFailed;

    // Calls: failed accessibility and retainability, executed repetitions
    public int callFailedAccess;
    public int callFailedRetain;
    public int callExecuted;

    // Repetitions of all task reports
    public int executedRepetitions;
    public int failedRepetitions;

    /**
     * The report needs a location with non-null coordinates, because both are unboxed here.
     */
    public CycleReportItem(final CycleReport cReport, Context con) {
        super(cReport.getLocation().getLatitude(), cReport.getLocation().getLongitude(), cReport.getTimestamp());
        report = cReport;
        context = con;
    }

    /**
     * Short date and short time in the default locale, joined by a space.
     */
    public String formatTimestamp() {
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        return dateFormat.format(new Date(timestamp)) + " " + timeFormat.format(new Date(timestamp));
    }
}

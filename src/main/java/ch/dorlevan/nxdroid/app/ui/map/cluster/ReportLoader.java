/*
 * Builds map cluster items from three kinds of stored reports: failed or dropped calls, user
 * feedback and test cycles. Each load method first requires a client id in the shared NxDroid
 * server configuration and otherwise throws IllegalStateException. It then queries the reports,
 * drops any whose location lacks a latitude or longitude, and wraps the rest. Feedback items get
 * localized texts, and cycle items get per-task-type sums and counts that the renderer later turns
 * into means. The methods are synchronized on the loader, so one loader runs one load at a time.
 */
package ch.dorlevan.nxdroid.app.ui.map.cluster;

import android.content.Context;
import android.content.res.Resources;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.criteria.CallReportCriteria;
import ch.dorlevan.nxdroid.lib.reports.CallReport;
import ch.dorlevan.nxdroid.lib.reports.CycleReport;
import ch.dorlevan.nxdroid.lib.reports.TaskReport;
import ch.dorlevan.nxdroid.lib.reports.UserFeedbackReport;

import java.util.ArrayList;
import java.util.List;

public final class ReportLoader {
    /**
     * Used for resource strings and passed to call and cycle items, whose markers look up their
     * texts through it.
     */
    private Context context;

    public ReportLoader (Context con) {
        context = con;
    }

    public synchronized List<CallReportItem> loadCallReports() {
        List<CallReportItem> retList = new ArrayList<CallReportItem>();
        if (NxDroid.sharedInstance().getServerConfiguration().getClientId() == null) {
            throw new IllegalStateException("Client null");
        }

        // criteria for failed call attempts
        CallReportCriteria schedulareCriteria = new CallReportCriteria();
        schedulareCriteria.setCallAccessStatus(Types.CallAccessStatus.Fail);
        // The two query results are appended without removing duplicates, so a report matching
        // both criteria would become two items.
        List<CallReport> callReports = CallReport.find(100, false, schedulareCriteria);

        // criteria for dropped calls
        CallReportCriteria endKindCriteria = new CallReportCriteria();
        endKindCriteria.setRetainabilityStatus(Types.RetainabilityStatus.Drop);
        callReports.addAll(CallReport.find(100, false, endKindCriteria));

        for (CallReport failedReport : callReports) {
            // The coordinates are boxed, and the null check must come before building the item,
            // whose constructor unboxes them.
            Double latitude = failedReport.getLocation().getLatitude();
            Double longitude = failedReport.getLocation().getLongitude();
            if (latitude != null && longitude != null) {
                retList.add(new CallReportItem(failedReport, context));
            }
        }
        return retList;
    }

    public synchronized  List<UserFeedbackReportItem> loadUserFeedbackReports() {
        String text;
        List<UserFeedbackReportItem> retList = new ArrayList<UserFeedbackReportItem>();
        if (NxDroid.sharedInstance().getServerConfiguration().getClientId() == null) {
            throw new IllegalStateException("Client null");
        }

        for (UserFeedbackReport feedbackReport : UserFeedbackReport.findAll(100, false)) {
            Double latitude = feedbackReport.getLocation().getLatitude();
            Double longitude = feedbackReport.getLocation().getLongitude();
            if (latitude != null && longitude != null) {
                // Reset for each report, so an unmapped feedback type gives an empty text instead
                // of the previous report's.
                text = "";
                Types.UserFeedbackType feedbackType = feedbackReport.getUserFeedbackType();
                Resources res = context.getResources();
                // Switching on a null type throws NullPointerException, which nothing in this
                // method catches.
                switch (feedbackType) {
                    case BadVideoQuality:
                        text = res.getString(R.string.bad_video_quality);
                        break;
                    case DataConnectionDropped:
                        text = res.getString(R.string.data_connection_dropped);
                        break;
                    case DropCall:
                        text = res.getString(R.string.drop_call);
                        break;
                    case EchoInCall:
                        text = res.getString(R.string.echo_in_call);
                        break;
                    case ImpossibleToCall:
                        text = res.getString(R.string.impossible_to_call);
                        break;
                    case ImpossibleToConnect:
                        text = res.getString(R.string.impossible_to_connect);
                        break;
                    case ImpossibleToHear:
                        text = res.getString(R.string.impossible_to_hear_call);
                        break;
                    case SlowConnection:
                        text = res.getString(R.string.slow_connection);
                }

                String category = "";
                Types.UserFeedbackCategory cat = feedbackReport.getUserFeedbackCategory();
                // Only Data and Voice get a label; Voice maps to the telephony string, and any
                // other category leaves the label empty.
                switch (cat) {
                    case Data:
                        category = res.getString(R.string.data);
                        break;
                    case Voice:
                        category = res.getString(R.string.telephony);
                }
                retList.add(new UserFeedbackReportItem(text, category, feedbackReport));
            }
        }
        return retList;
    }


    public synchronized  List<CycleReportItem> loadCycleReports() {
        List<CycleReportItem> retList = new ArrayList<CycleReportItem>();
        if (NxDroid.sharedInstance().getServerConfiguration().getClientId() == null) {
            throw new IllegalStateException("Client null");
        }

        boolean success = true;
        // Passes true as the second argument, where the call and feedback queries pass false.
        for ( CycleReport cycleReport : CycleReport.findAll(100, success)) {
            Double latitude = cycleReport.getLocation().getLatitude();
            Double longitude = cycleReport.getLocation().getLongitude();
            if (latitude != null && longitude != null) {
                CycleReportItem cItem = new CycleReportItem(cycleReport, context);
                List<TaskReport> taskReport = cycleReport.getTaskReportList();
                int rSize = taskReport.size();

                // The type is kept only for cycles with exactly one task, where the renderer uses
                // it for its fallback text; with zero or several tasks the item keeps the value it
                // was created with.
                if (rSize == 1)
                    cItem.singleTaskType = taskReport.get(0).getType();

                // Tasks are visited from last to first; every step only adds to a total, so the
                // order does not change the sums.
                for (int i = rSize - 1; i >= 0; i--) {
                    TaskReport tReport =  taskReport.get(i);
                    // A NullPointerException, for example from unboxing a null repetition count or
                    // switching on a null type, skips the rest of that task, but totals it has
                    // already changed stay changed: a ping task with an RTT but a null executed
                    // count keeps its RTT in the sum.
                    try {
                        Integer average;
                        switch (tReport.getType()) {
                            case Ftp:
                                average = tReport.getAverage();
                                // Only positive averages count, so a zero or missing FTP average
                                // adds to the task count but not to either mean.
                                if ( average != null && average > 0) {
                                    // Any direction other than Upload, including null, is counted
                                    // as download.
                                    if (tReport.getNetDirection() == Types.NetDirection.Upload) {
                                        cItem.ftpUploadSum = cItem.ftpUploadSum + average;
                                        cItem.ftpUploadCount++;
                                    }
                                    else {
                                        cItem.ftpDownloadSum = cItem.ftpDownloadSum + average;
                                        cItem.ftpDownloadCount++;
                                    }

                                }
                                cItem.ftpTaskCount++;
                                break;
                            case Http:
                            case HttpStreams:
                                average= tReport.getAverage();
                                if (average != null && average > 0) {
                                    if (tReport.getNetDirection() == Types.NetDirection.Upload) {
                                        cItem.httpUploadSum = cItem.httpUploadSum + average;
                                        cItem.httpUploadCount++;
                                    }
                                    else {
                                        cItem.httpDownloadSum = cItem.httpDownloadSum + average;
                                        cItem.httpDownloadCount++;
                                    }
                                }
                                cItem.httpTaskCount++;
                                break;
                            case VideoStreaming:
                                average = tReport.getAverage();
                                // Video and SMS accept zero averages and add every non-null one to
                                // the sum, but the count grows only when the task had a successful
                                // repetition; for example, averages 4 and 6 with one success give
                                // a mean of 10.
                                if (average != null && average >= 0) {
                                    cItem.videoStreamingSum = cItem.videoStreamingSum + average;
                                    if (tReport.getSuccessfulRepetitions() > 0)
                                        cItem.videoStreamingSuccessCount++;
                                }
                                cItem.videoStreamingTaskCount++;
                                break;
                            case Browsing:
                                // Browsing uses the transfer duration in place of the average.
                                average = tReport.getTransferDuration();
                                if (average != null && average > 0) {
                                    cItem.browsingDurationSum = cItem.browsingDurationSum + average;
                                    cItem.browsingDurationCount++;
                                }
                                cItem.browsingTaskCount++;
                                break;
                            case Ping:
                                average = tReport.getAverage();
                                if (average != null && average > 0) {
                                    cItem.pingRttSum = cItem.pingRttSum + average;
                                    cItem.pingRttCount++;
                                }
                                // Executed and failed repetitions are added even when no RTT was
                                // counted, so the renderer can show failures without a mean.
                                cItem.pingExecuted = cItem.pingExecuted + tReport.getExecutedRepetitions();
                                cItem.pingFailed = cItem.pingFailed + tReport.getFailedRepetitions();
                                break;
                            case Udp:
                                average = tReport.getAverage();
                                if (average != null && average > 0) {
                                    cItem.udpRttSum = cItem.udpRttSum + average;
                                    cItem.udpRttCount++;
                                }
                                cItem.udpExecuted= cItem.udpExecuted + tReport.getExecutedRepetitions();
                                cItem.udpFailed = cItem.udpFailed + tReport.getFailedRepetitions();
                                break;
                            case SmsA:
                                average = tReport.getAverage();
                                if (average != null && average >= 0) {
                                    cItem.smsSum = cItem.smsSum + average;
                                    if (tReport.getSuccessfulRepetitions() > 0) {
                                        cItem.smsSuccessCount++;
                                    }
                                }
                                cItem.smsTaskCount++;
                                break;
                            case MocCall:
                            case MtcCall:
                                // Failed accessibility and retainability may be null and are then
                                // left out, while executed repetitions are always added.
                                if (tReport.getFailedAccessibility() != null)
                                    cItem.callFailedAccess = cItem.callFailedAccess + tReport.getFailedAccessibility();
                                if (tReport.getFailedRetainability() != null)
                                    cItem.callFailedRetain = cItem.callFailedRetain + tReport.getFailedRetainability();
                                cItem.callExecuted = cItem.callExecuted + tReport.getExecutedRepetitions();
                                break;

                        }
                        // Runs for every task type, including types the switch does not list.
                        cItem.executedRepetitions = cItem.executedRepetitions + tReport.getExecutedRepetitions();
                        cItem.failedRepetitions = cItem.failedRepetitions + tReport.getFailedRepetitions();
                    } catch (NullPointerException e) {
                        // incomplete task reports are skipped
                    }
                }
                // A cycle is kept even when all its tasks were skipped, leaving its totals as the
                // item was created.
                retList.add(cItem);
            }
        }
        return retList;
    }
}

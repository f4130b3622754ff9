/*
 * Converts CycleReport objects into display rows for the job list. fromReports formats each
 * report's timestamp as a short date and time, sets wifi and cellular flags from its data
 * technologies, maps its status to a localized string and builds one TaskData per supported task
 * report. Errors are caught per report and per task, so one bad entry does not end the whole
 * conversion. The adapter in JobListFragment reads these public fields directly.
 */
package ch.dorlevan.nxdroid.app.ui.speedtest.results.jobs;

import android.content.Context;
import android.util.Log;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.reports.CycleReport;
import ch.dorlevan.nxdroid.lib.reports.TaskReport;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public final class JobRow {
    /**
     * Inner, non-static class, so instances are created through a JobRow, as job.new TaskData()
     * does.
     */
    public final class TaskData {
        public Types.TaskType type;
        public Types.NetDirection direction;
        public String label;
        public Types.ConnectivityType connectivity;
        /**
         * Numeric fields keep these defaults when the task report gives null for them.
         */
        public int average = 0;
        public int duration = 0;
        public int repetitions;
        public int executedRepetitions = 0;
        public int failedRepetitions = 0;
        /**
         * -1 marks "not reported"; the adapter uses this value only when it is 0 or more.
         */
        public int sustainedThroughput = -1;
        /**
         * Never below average: an average of 120 with a reported maximum of 100 stores 120.
         */
        public int maximum = 0;
    }

    public CycleReport report;
    public String jobName;
    public String date;
    public String status;
    public String time;
    public boolean wifi;
    public boolean cellular;
    /**
     * Filled in task report order; the adapter lets later tasks overwrite earlier ones in its
     * columns.
     */
    public LinkedList<TaskData> tasks = new LinkedList<TaskData> ();

    /**
     * Default locale taken when the class loads; fromReports compares it with the current default
     * to decide whether to rebuild the formatters.
     */
    private static Locale locale = Locale.getDefault();
    private static DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
    private static DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

    public static List<JobRow> fromReports(List<CycleReport> reports, Context context) {
        List<JobRow> jobs = new LinkedList<JobRow>();

        // A null list gives an empty result, never null.
        if (reports != null) {
            int n = reports.size();
            for (int i = 0; i < n; ++i) {
                // Any exception from one report is logged and that report is skipped; the others
                // are still added.
                try {
                    CycleReport cycle = reports.get(i);
                    JobRow job = new JobRow();

                    job.report = cycle;
                    job.jobName = cycle.getJobName();

                    long timestamp = cycle.getTimestamp();
                    // Compared by reference and the stored locale is never updated, so once the
                    // default differs, the formatters are rebuilt for every report.
                    if (JobRow.locale != Locale.getDefault()) {
                      JobRow.dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                      JobRow.timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
                    }

                    job.date = JobRow.dateFormat.format(new Date(timestamp));
                    job.time = JobRow.timeFormat.format(new Date(timestamp));

                    List<Types.DataTechnology> dataTechs = cycle.getDataTechnologyList();
                    // The two flags are set independently, so one report can have both and show
                    // two icons.
                    job.wifi = dataTechs.contains(Types.DataTechnology.Wifi);
                    // Cellular means any of these eight technologies; a list holding only other
                    // values sets neither flag.
                    job.cellular = dataTechs.contains(Types.DataTechnology.HspaDC) ||
                                   dataTechs.contains(Types.DataTechnology.Edge) ||
                                   dataTechs.contains(Types.DataTechnology.Gprs) ||
                                   dataTechs.contains(Types.DataTechnology.Hsdpa) ||
                                   dataTechs.contains(Types.DataTechnology.HspaPlus) ||
                                   dataTechs.contains(Types.DataTechnology.Hsupa) ||
                                   dataTechs.contains(Types.DataTechnology.Lte) ||
                                   dataTechs.contains(Types.DataTechnology.UmtsR99);

                    Types.CycleStatus status = cycle.getCycleStatus();
                    // Only four statuses have their own string; every other value, null included,
                    // maps to unknown_status.
                    if (status == Types.CycleStatus.Ok) {
                        job.status = context.getString(R.string.ok);
                    } else if(status == Types.CycleStatus.UnknownError) {
                        job.status = context.getString(R.string.error_);
                    } else if (status == Types.CycleStatus.CancelledUser) {
                    	job.status = context.getString(R.string.cancelled_by_user);
                    } else if (status == Types.CycleStatus.JobDurationExceeded) {
                    	job.status = context.getString(R.string.total_job_duration_exceeded);
                    } else {
                        job.status = context.getString(R.string.unknown_status);
                    }

                    List<TaskReport> taskReports = cycle.getTaskReportList();
                    // Each task gets its own try, but only IllegalStateException is caught here;
                    // other exceptions reach the per-report catch and drop the whole report.
                    for (TaskReport taskReport : taskReports) {
                        try
                        { 
                      		TaskData data = job.new TaskData(); 
                      		
                      		// A null type makes this switch throw NullPointerException, which
                      		// drops the whole report. For Http, HttpStreams and Ftp, any direction
                      		// other than Upload, null included, is stored as Download; Ping and
                      		// Udp keep direction null.
                      		switch (taskReport.getType()) {
	                            case Ping:
	                            	data.type = Types.TaskType.Ping; 
	                            	data.label = "Latency";
	                                break;
	                            case Udp:
	                            	data.type = Types.TaskType.Udp; 
	                            	data.label = "Latency";
	                                break;
	                            case Http:
	                            	data.type = Types.TaskType.Http;
	                            	if (taskReport.getNetDirection() == Types.NetDirection.Upload) {
	                            		data.direction = Types.NetDirection.Upload;
	                            		data.label = "Http PUT";
	                            	} else {
	                            		data.direction = Types.NetDirection.Download;
	                            		data.label = "Http GET";
	                            	}
	                                break;
	                            case HttpStreams:
	                            	data.type = Types.TaskType.HttpStreams; 
	                            	if (taskReport.getNetDirection() == Types.NetDirection.Upload) {
	                            		data.direction = Types.NetDirection.Upload;
	                            		data.label = "HttpStreams PUT";
	                            	} else {
	                            		data.direction = Types.NetDirection.Download;
	                            		data.label = "HttpStreams GET";
	                            	}
	                                break;
	                            case Ftp:
	                            	data.type = Types.TaskType.Ftp; 
	                            	if (taskReport.getNetDirection() == Types.NetDirection.Upload) {
	                            		data.direction = Types.NetDirection.Upload;
	                            		data.label = "Ftp Upload";
	                            	} else {
	                            		data.direction = Types.NetDirection.Download;
	                            		data.label = "Ftp Download";
	                            	}
	                                break;
	                            case Browsing:
	                            	data.type = Types.TaskType.Browsing; 
	                            	data.label = context.getString(R.string.web_browsing);
	                                break;
	                            case SmsA:
	                            	data.type = Types.TaskType.SmsA;
	                            	data.label = context.getString(R.string.sms_task);
	                                break;
	                            case MocCall:
	                            	data.type = Types.TaskType.MocCall; 
	                            	data.label = context.getString(R.string.call_task_moc);
	                                break;
	                            case VideoStreaming:
	                            	data.type = Types.TaskType.VideoStreaming; 
	                            	data.label = context.getString(R.string.video_streaming);
	                                break;
	                            case MtcCall:
	                            	data.type = Types.TaskType.MtcCall; 
	                            	data.label = context.getString(R.string.call_task_mtc);
	                                break;
	                            case Unknown:
	                            	data.type = Types.TaskType.Unknown; 
	                            	data.label = context.getString(R.string.unknown);
	                                break;
	                            default:
	                                // tasks of any other type are left out of the list
	                                continue;
	                        }
                      		
                      		if (data.type == null) {
                      			throw new IllegalStateException("TaskData incomplete due to cancel before initializing.");
                      		}
                      		
                      		// Counts left null stay at 0, so a task with no executed count shows
                      		// "---" in the adapter.
                      		if (taskReport.getNumberOfRepetitions() != null) {
                      			data.repetitions	= taskReport.getNumberOfRepetitions();	
                      		}
                      		if (taskReport.getExecutedRepetitions() != null) {
                      			data.executedRepetitions = taskReport.getExecutedRepetitions();
                      		}
                      		if (taskReport.getFailedRepetitions() != null) {
                      			data.failedRepetitions	= taskReport.getFailedRepetitions();
                      		}
                      		if (taskReport.getAverage() != null) {
                      			data.average	= taskReport.getAverage();
                      		}
                      		Integer max = taskReport.getMaximum();
                      		if (max != null) {
	                      		if (data.average > max) {
	                      			data.maximum = data.average;
	                      		} else {
	                      			data.maximum = max;
	                      		}
                      		}
                      		
                      		Integer throughput = taskReport.getSustainedThroughput();
                      		if (throughput != null) {
                      			data.sustainedThroughput = throughput;
                      		}
                      		
                      		Integer duration = taskReport.getTransferDuration();
                      		// Ping and Udp keep duration 0 even when a transfer duration is
                      		// reported.
                      		if (duration != null && data.type != Types.TaskType.Ping && data.type != Types.TaskType.Udp) {
                      			data.duration = duration;
                      		}
                      		
                      		// Copied as given, so it may be null.
                      		data.connectivity = taskReport.getConnectivityType();
                      		
                      		if (data != null) {
	                      		job.tasks.add(data);
                      		}
                        }
                        catch (IllegalStateException ise) {
                        	Log.e("NxDroid", ise.toString());
                        }
                    }

                    // Added only after all its tasks are processed, so a report that throws
                    // partway is not added at all.
                    jobs.add(job);
                } catch(Exception e) {
                    e.printStackTrace();
                    Log.e("NxDroid", e.toString());
                }
            }
        }

        return jobs;
    }
}

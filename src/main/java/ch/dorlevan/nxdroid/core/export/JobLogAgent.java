/*
 * Turns job-executor callbacks into log records, stored in a database opened for each job session,
 * and into report entities published to report subscribers. onJobTriggered and onCycleStarted
 * store the cycle's parameters. The next onTick opens the session, its database, its start events
 * and its NxRay entity, and later ticks advance the elapsed counter and record pending events.
 * After onJobStatusChanged, a tick closes it all again. Each task gets one ReportTask that
 * onJobSpec creates, onJobDetails fills and onTaskEnded closes, while onLoopRepeated and onRttData
 * queue the activity window each result consumes.
 */
package ch.dorlevan.nxdroid.core.export;

import android.database.sqlite.SQLiteException;
import android.os.SystemClock;
import android.support.v4.util.Pair;
import android.webkit.WebView;

import ch.dorlevan.event.Settings2;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.event.GeneralEvent;
import ch.dorlevan.nxdroid.core.event.GeneralEventType;
import ch.dorlevan.nxdroid.core.event.OperatorEventData;
import ch.dorlevan.nxdroid.core.jobs.api.JobDetails;
import ch.dorlevan.nxdroid.core.jobs.specs.BrowsingSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.CallSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.FtpSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.HttpSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.JobSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.NamedSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.PingTask2;
import ch.dorlevan.nxdroid.core.jobs.specs.SmsTask2;
import ch.dorlevan.nxdroid.core.jobs.specs.TestSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.UdpTask2;
import ch.dorlevan.nxdroid.core.jobs.specs.VideoStreamingSpec;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.ValueParamsSnapshot;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.ItemsParamsSnapshot;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.ListParamsSnapshot;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.MeasurementSnapshot;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.ParamsSnapshot;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.SignalMeasurementSnapshot;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.SmallParamsSnapshot;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.TextParams;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.CellMeasurementSnapshot;
import ch.dorlevan.nxdroid.core.model.CallDirection;
import ch.dorlevan.nxdroid.core.model.CallStatuses;
import ch.dorlevan.nxdroid.core.model.ConnectivityType;
import ch.dorlevan.nxdroid.core.model.DataTechnology;
import ch.dorlevan.nxdroid.core.model.JobStatus;
import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.nxdroid.core.model.License2;
import ch.dorlevan.nxdroid.core.model.NetDirection;
import ch.dorlevan.nxdroid.core.model.ServiceType;
import ch.dorlevan.nxdroid.core.model.SessionEvent;
import ch.dorlevan.nxdroid.core.model.SmsStatus;
import ch.dorlevan.nxdroid.core.model.TaskStatus;
import ch.dorlevan.nxdroid.core.persistence.LogDatabase;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.Config;
import ch.dorlevan.nxdroid.core.persistence.entities.ReportSession;
import ch.dorlevan.nxdroid.core.persistence.entities.ReportTask;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogActiveCall;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogActivity;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogActivityPlus;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogFtp;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogHttp;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogLocationSummary;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogNxRay;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogPing;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogSmsA;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogUdp;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogVideoStreaming;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogWebBrowsing;
import ch.dorlevan.nxdroid.core.subscribers.JobExecutorAgentSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.LogAgentSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.ReportSubscriber;
import ch.dorlevan.nxdroid.core.util.SessionFiles;
import ch.dorlevan.persistence.Repository;
import ch.dorlevan.persistence.sqlite.BaseCacheDao;
import ch.dorlevan.util.DateFormats;
import ch.dorlevan.util.Strings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base class for converting job execution results into model classes.
 */
public abstract class JobLogAgent extends SessionRecorder implements
        JobExecutorAgentSubscriber.JobExecutorAgentListener {

    /**
     * Lifecycle: IDLE, then STARTING from onCycleStarted, then LOGGING once onTick opens the
     * session, then EXPIRING from onJobStatusChanged, and back to IDLE when onTick closes the session.
     */
    private static enum State {
        IDLE, STARTING, LOGGING, EXPIRING
    };

    /**
     * Used only to render timestamps in log messages. It is read by the synchronized open and
     * close methods, since a SimpleDateFormat keeps mutable state while formatting.
     */
    private SimpleDateFormat timestampFormat = DateFormats.createFormat(
            "yy-MM-dd HH:mm:ss", Locale.US);

    // job metadata
    private List<Pair<Long, Long>> activityWindows = new ArrayList<Pair<Long, Long>>();
    /**
     * NxRay summary row for the open session. It is created and cached with status UnknownError
     * when the session opens, and saveCycleReport reads its job name. At close it gets the real
     * job status, is cached again and discarded.
     */
    private LogNxRay sessionLog = null;
    /**
     * Zero-based cycle index from onCycleStarted, -1 until the first cycle starts; openJobSession
     * stores it plus one, so cycle 0 is logged as cycle 1.
     */
    private int cycleNumber = -1;
    private int totalCycles = -1;
    /**
     * Bit mask of every data technology seen on valid ticks, ORed in through
     * DataTechnology.toMask. It is reset to 0 when a session opens and written to both the session
     * and the cycle report.
     */
    private int dataTechnologies = 0;
    /**
     * Spec of the latest cycle; openJobSession reads its test types to decide whether the session
     * holds only calls.
     */
    private NamedSpec jobSet;

    /**
     * Report of the task now running, null between tasks. createTaskReport throws while it is set
     * and closeTaskReport sets it back to null, so onJobSpec and onTaskEnded must alternate.
     * handleJobResult dereferences it, so results may only arrive while a task is open.
     */
    private ReportTask taskReport = null;

    /**
     * Serialises work on the shared persistence store: allocating the next database id and writing
     * the cycle and task reports.
     */
    private final Object dbLock = new Object();
    /**
     * Timestamp returned for the SessionStart event, parsed as a long. closeJobSession adds 1000
     * times the elapsed counter to it for its closing log line.
     */
    private long logSessionTimestamp = 0;

    // State processing
    private JobStatus expiredStatus;
    /**
     * Keeps onTick's read of the state, and the transition that follows it, from interleaving with
     * onCycleStarted or onJobStatusChanged switching the state.
     */
    private final Object stateLock = new Object();

    // Our own database
    protected LogDatabase database;

    /**
     * Current lifecycle state; the constructor starts it at IDLE, and setState is the only writer.
     */
    private AtomicReference<State> state;
    /**
     * License, trigger and test info are set together by onJobTriggered and read only in
     * openJobSession, so onJobTriggered must run before the tick that opens the session.
     */
    private AtomicReference<License2> cycleConfig;
    private AtomicReference<TestSpec> jobInfo;
    private AtomicReference<JobTrigger> sessionTrigger;
    /**
     * Sums the millisElapsed argument of every valid tick, and is reset to 0 when a session opens.
     * Activity windows, event times, report timestamps and the NxRay row all derive from this
     * value.
     */
    public AtomicLong secsElapsed;
    /**
     * Id of the database chosen by openDatabase, also passed to startSession. It is non-null from
     * openDatabase, even after a failed open, until closeDatabase clears it.
     */
    private Integer sessionDbId;

    /**
     * Takes the shared log database from the core data store, starts in IDLE and registers with
     * the job executor subscriber so the callbacks below start arriving.
     */
    public JobLogAgent() {
        database = NxCore.getInstance().dataStore.store;

        state = new AtomicReference<State>();
        sessionTrigger = new AtomicReference<JobTrigger>();
        cycleConfig = new AtomicReference<License2>();
        jobInfo = new AtomicReference<TestSpec>();

        secsElapsed = new AtomicLong(0);

        setState(State.IDLE);
        core.subscribers.jobExecutorAgentSubscriber.add(this);
    }

    /**
     * Going IDLE also drops the stored expired status, so a later cycle never closes with a status
     * left over from an earlier one.
     */
    private void setState(State state) {
        this.state.set(state);
        if (isIdle())
            expiredStatus = null;
    }

    /**
     * Appends the exception and its full stack trace to the message before handing it to
     * logMessage.
     */
    private void logException(String local, Exception ex) {
        logMessage(local + " - Exception: " + ex + "\n" + Strings.getStackTrace(ex));
    }

    /**
     * Publishes MSG_SESSION_END with the current trigger and the outcome. closeJobSession sends it
     * from its finally block, and onTick sends it with false when a cycle expires without an open
     * session.
     */
    private void notifySessionEnd(boolean success) {
        Settings2 bundle = new Settings2(LogAgentSubscriber.LogAgentMessage.MSG_SESSION_END);
        bundle.put("param_cyle_report", this.sessionTrigger.get());
        bundle.put("param_success", success);
        core.subscribers.logAgentSubscriber.subscribe(bundle);
    }

    /**
     * Every line from this class goes to the app logger with the same tag prefix, so its messages
     * can be filtered together.
     */
    private void logMessage(String msg) {
        msg = "[#JobLogAgent]: " + msg;
        core.appContext.logger.log(msg);
    }

    /*
     * Called from onTick whenever a job cycle is ready to start recording data.
     * Job spec is the spec of the last job cycle run (there might be multiple
     * tests running concurrently inside of it).
     */
    private synchronized boolean openJobSession(int jobCycle,
            int jobCycleTotal, NamedSpec jobSpec) {
        // Stays false on the early return, on an already open session and on any exception. The
        // finally block publishes MSG_SESSION_START with this value on every path.
        boolean success = false;

        try {
            // With a session already open nothing is opened and false is returned, which onTick
            // treats as a failed start.
            if (session == null) {
                // openDatabase returns false when SQLite fails to open the file. Returning from
                // inside the try still runs the finally block, so subscribers hear of the failure.
                if (!openDatabase()) {
                    return false;
                }

                // Determine if the log only includes calls
                boolean isCallsOnly = true;
                // Starts true and is cleared by the first type that is neither MOCall nor MTCall.
                // An empty type list therefore counts as calls-only.
                for (ServiceType type : jobSpec.getTestTypes()) {
                    if (type != ServiceType.MOCall
                            && type != ServiceType.MTCall) {
                        isCallsOnly = false;
                        break;
                    }
                }

                License2 config = cycleConfig.get();
                JobTrigger trigger = sessionTrigger.get();

                // Uses the id allocated by openDatabase just above, so openDatabase must have set
                // sessionDbId first or the unboxing throws.
                session = core.persistence.sessionManager
                        .startSession(sessionDbId.intValue(), config, trigger, isCallsOnly);
                // Clears the elapsed counter, the last-seen radio technology, location and
                // operator, and the technology mask, so nothing from the previous session carries
                // into this one.
                secsElapsed.set(0);
                lastRadioTechnology = null;
                lastLocation = null;
                lastOperator = null;
                dataTechnologies = 0;

                // Connectivity monitoring is initialised for each new session, after the counters
                // above are cleared.
                core.eventServices.connectivityMonitor.initialize();

                // Record an initial session event
                logSessionTimestamp = Long.parseLong(core.persistence.logSessionStore
                        .recordSessionEvent(database, session, SessionEvent.SessionStart, 0)
                        .getTimestamp());

                // Make sure part and connected are there
                core.persistence.logSessionStore.recordSessionEvent(database, session,
                        SessionEvent.PartStart, 0);
                // Events are recorded at elapsed time 0 in this order, mirroring the
                // Disconnecting, Disconnected, PartEnd and SessionEnd sequence that
                // closeJobSession writes.
                core.persistence.logSessionStore.recordSessionEvent(database, session,
                        SessionEvent.Connecting, 0);
                core.persistence.logSessionStore.recordSessionEvent(database, session,
                        SessionEvent.Connected, 0);

                // Device, client
                recordDevice(database.deviceTable, session);
                // Device and mobile rows are written once per session, with the mobile row taken
                // from the client registry's current client.
                recordMobile(database.mobileTable,
                        core.persistence.clientRegistry.getCurrentClient(), session);

                // Prepare the NxRay entity
                TestSpec jobInfo = this.jobInfo.get();
                JobTrigger sessionTrigger = this.sessionTrigger.get();
                // Filled from the session just started and from the values onJobTriggered stored.
                // Its status starts as UnknownError and only closeJobSession replaces it, so a
                // session that never closes keeps that status.
                sessionLog = this.database.nxRayTable.createEntity();
                this.sessionLog.setInstallId(session.getInstallId());
                this.sessionLog.setSessionId(session.getSessionId());
                this.sessionLog.setVersion(NxCore.getVersionWithSuffix());
                this.sessionLog.setSessionTrigger(session.getSessionTrigger());
                this.sessionLog.setLicense(session.getLicense());
                this.sessionLog.setJobId(jobInfo.testId);
                this.sessionLog.setJobName(jobInfo.testName);
                // Overwrites the trigger set from the session above with the one stored by
                // onJobTriggered.
                this.sessionLog.setSessionTrigger(sessionTrigger);
                this.sessionLog.setSecsElapsed((int) secsElapsed.get());
                // jobCycle is zero-based, so the first cycle (0) is stored as 1, while the total
                // is stored unchanged.
                this.sessionLog.setJobCycle(jobCycle + 1);
                this.sessionLog.setTotalCycles(jobCycleTotal);
                this.sessionLog.setJobStatus(JobStatus.UnknownError);
                this.sessionLog.setUserProfile(session.getUserProfile());
                // Thresholds come from the config cached for the session's install id, copied into
                // the NxRay row so it carries the values in force for this session.
                Config agentConfig = core.persistence.configCache
                        .getConfig(this.session.getInstallId());
                this.sessionLog.setActivityRadioUploadThreshold(agentConfig
                        .getActivityRadioUploadThreshold());
                this.sessionLog
                        .setActivityRadioDownloadThreshold(agentConfig
                                .getActivityRadioDownloadThreshold());
                this.sessionLog
                        .setActivityIpUploadThreshold(agentConfig
                                .getActivityIpUploadThreshold());
                this.sessionLog
                        .setActivityIpDownloadThreshold(agentConfig
                                .getActivityIpDownloadThreshold());
                // Cached now so the row exists from the start; closeJobSession caches the same
                // entity again with the final status.
                this.database.nxRayTable.cache(this.sessionLog);

                // Allow subclasses to do their own startup
                onSessionOpened(session);

                // Loads the white list that every later tick queries through isOperatorSupported.
                // It runs before success is set, so a load failure fails the open.
                core.persistence.operatorWhiteListCache
                        .loadOperatorWhiteList(this.session.getInstallId());

                success = true;

                // Logs the session id, database id and start timestamp in both formatted and raw
                // form.
                logMessage("JobSession created. [SessionId: "
                        + session.getSessionId() + " dbId: "
                        + session.getDbId() + " logSessionTimestamp: "
                        + timestampFormat.format(new Date(logSessionTimestamp))
                        + " (" + logSessionTimestamp
                        + ") SessionTrigger: "
                        + session.getSessionTrigger() + "]");
            }
        } catch (Exception e) {
            // Any exception leaves success false, even one thrown after startSession already
            // assigned the session. This method does not reset that field, and onTick's following
            // closeJobSession acts on whatever state remains.
            logException(
                    "Exception creating the database of the job session.", e);
        } finally {
            // Runs on every path, including the early return and the exceptions above, so
            // MSG_SESSION_START is always published once per call.
            Settings2 bundle = new Settings2(
                    LogAgentSubscriber.LogAgentMessage.MSG_SESSION_START);
            bundle.put("param_cyle_report", this.sessionTrigger.get());
            bundle.put("param_success", success);
            core.subscribers.logAgentSubscriber.subscribe(bundle);
        }
        return success;
    }

    /**
     * Each result is matched to the oldest activity window still queued, first in, first out.
     * onLoopRepeated must therefore have queued one window for every result that arrives. If
     * the list is empty, remove(0) throws. The window bounds are narrowed to int.
     */
    private synchronized void handleJobResult(JobDetails jobDetails) {

        Pair<Long, Long> activityInterval = activityWindows
                .remove(0);
        // Narrowing to int keeps only the low 32 bits, so an elapsed counter beyond
        // Integer.MAX_VALUE wraps to a negative value here.
        int actStart = activityInterval.first.intValue();
        int actEnd = activityInterval.second.intValue();

        // The first matching snapshot type picks the table and the report rules, so the order of
        // these checks matters if one of these types extends another.
        if (jobDetails instanceof SmallParamsSnapshot) {
            SmallParamsSnapshot pingDetails = (SmallParamsSnapshot) jobDetails;
            // The spec is cast to the type this branch expects; a snapshot carrying a different
            // spec type throws ClassCastException.
            PingTask2 task = (PingTask2) jobDetails.getSpec();
            LogPing logMsg = database.pingTable.createEntity();

            logMsg.setSecsElapsed(actStart);
            logMsg.setActivityStarts(actStart);
            logMsg.setActivityEnds(actEnd);
            logMsg.setSessionId(session.getSessionId());
            logMsg.setTaskId(task.resourceId);
            // Repetition and task group are zero-based in the snapshot and stored one-based:
            // repetition 0 is logged as 1.
            logMsg.setRepetition(pingDetails.repetition.intValue() + 1);
            logMsg.setRepetitions(pingDetails.repetitions);
            logMsg.setHost(task.hostName);
            // The ping counts as an HS ping whenever its spec has an HTTP GET URL.
            logMsg.setHsPing(task.httpGetUrl == null ? false : true);
            // Round-trip time, status, jitter and jitter repetitions are read from the snapshot's
            // channels, source, rate and gain fields.
            logMsg.setRtt(pingDetails.channels);
            logMsg.setPacketSize(task.packetSize);
            logMsg.setStatus(pingDetails.source);
            logMsg.setJitter(pingDetails.rate);
            logMsg.setJitterRepetitions(pingDetails.gain);
            logMsg.setTaskGroup(pingDetails.taskGroup.intValue() + 1);
            logMsg.setToken(pingDetails.description);

            database.pingTable.cache(logMsg);

            this.taskReport.setType(ServiceType.Ping);
            this.taskReport.setRepetitions(pingDetails.repetitions);
            // Only successful reps feed the report figures. Average holds the running sum of RTTs,
            // for example 20 and 40 give 60 with maximum 40, and closeTaskReport divides by the 2
            // successful reps for 30.
            if (pingDetails.source != TaskStatus.Ok) {
                this.taskReport.setFailedRepetitions(this.taskReport
                        .getFailedRepetitions() + 1);
            } else {
                // Update average, maximum for ping, accounting for null values
                // (null == 0)
                int oldAvg = this.taskReport.getAverage() != null ? this.taskReport
                        .getAverage() : 0;
                int oldMax = this.taskReport.getMaximum() != null ? this.taskReport
                        .getMaximum() : 0;
                // A missing RTT counts as 0, so it adds nothing to the sum but still counts as a
                // successful rep when averaging.
                int newAvg = pingDetails.channels != null ? pingDetails.channels : 0;
                if (newAvg > oldMax)
                    this.taskReport.setMaximum(newAvg);
                this.taskReport.setAverage(oldAvg + newAvg);
            }
            this.taskReport.setExecRepetitions(this.taskReport
                    .getExecRepetitions() + 1);

            // The log line reports getPriority plus one as the repetition and getRetries as the
            // total.
            logMessage("Received ping result from JobExecutor. Rep: "
                    + (jobDetails.getPriority() + 1) + " Total: " + jobDetails.getRetries());
        } else if (jobDetails instanceof ValueParamsSnapshot) {
            ValueParamsSnapshot ftpDetails = (ValueParamsSnapshot) jobDetails;
            FtpSpec task = (FtpSpec) ftpDetails.spec;
            LogFtp ftpLog = database.ftpTable.createEntity();

            ftpLog.setSessionId(session.getSessionId());
            ftpLog.setTaskId(task.resourceId);
            ftpLog.setSecsElapsed(actStart);
            ftpLog.setActivityStarts(actStart);
            ftpLog.setActivityEnds(actEnd);
            ftpLog.setTaskGroup(ftpDetails.taskGroup.intValue() + 1);
            ftpLog.setRepetition(ftpDetails.repetition.intValue() + 1);
            ftpLog.setRepetitions(ftpDetails.repetitions);
            // The file size comes from the snapshot's endTime field, and the host from its tag.
            Long fileSize = ftpDetails.endTime;
            ftpLog.setHost(ftpDetails.tag);
            ftpLog.setFileSize(fileSize);
            ftpLog.setDirection(task.transport);
            // Active mode is stored as the inverse of the spec's passive flag.
            ftpLog.setActiveFtp(task.passive ? false : true);
            ftpLog.setConnectionDelay(ftpDetails.channels);
            // Statuses are written only when present; a null leaves whatever status the new entity
            // holds by default.
            if (ftpDetails.source != null)
                ftpLog.setConnectionStatus(ftpDetails.source);
            ftpLog.setTransferDuration(ftpDetails.rate);
            if (ftpDetails.target != null)
                ftpLog.setTransferStatus(ftpDetails.target);
            ftpLog.setJitter(ftpDetails.gain);
            ftpLog.setJitterRepetitions(ftpDetails.offset);
            ftpLog.setToken(ftpDetails.description);

            database.ftpTable.cache(ftpLog);

            // update report task
            this.taskReport.setType(ServiceType.Ftp);
            this.taskReport.setDirection(task.transport);
            this.taskReport.setRepetitions(ftpDetails.repetitions);
            // The connection status is checked before the transfer status, so a rep failing both
            // counts as one failed repetition.
            if (ftpDetails.source != TaskStatus.Ok) {
                this.taskReport.setFailedRepetitions(this.taskReport
                        .getFailedRepetitions() + 1);
            } else if (ftpDetails.target != TaskStatus.Ok) {
                this.taskReport.setFailedRepetitions(this.taskReport
                        .getFailedRepetitions() + 1);
            } else {
                long bytes = fileSize != null ? fileSize.longValue() : 0;
                int duration = ftpDetails.rate;

                int oldAvg = this.taskReport.getAverage() != null ? this.taskReport
                        .getAverage() : 0;
                int oldMax = this.taskReport.getMaximum() != null ? this.taskReport
                        .getMaximum() : 0;
                int oldDuration = this.taskReport.getTransferDuration() != null ? this.taskReport
                        .getTransferDuration() : 0;

                // Bits per second from bytes and a millisecond duration: 1,000,000 bytes in 2000
                // ms gives 8,000,000 / 2.0 = 4,000,000. The double result is rounded to a long and
                // narrowed to int.
                int avgNew = (int) Math.round(bytes * 8.0
                        / (duration / 1000.0));

                if (avgNew > oldMax)
                    this.taskReport.setMaximum(avgNew);

                // store sum of speeds (averaged when the task report is closed).
                this.taskReport.setAverage(oldAvg + avgNew);

                // Transfer duration is summed like the average and divided by the successful rep
                // count in closeTaskReport.
                this.taskReport
                        .setTransferDuration(oldDuration + duration);
            }
            this.taskReport.setExecRepetitions(this.taskReport
                    .getExecRepetitions() + 1);

            logMessage("Received ftp result from JobExecutor. Rep: "
                    + (jobDetails.getPriority() + 1) + " Total: " + jobDetails.getRetries());
        } else if (jobDetails instanceof CellMeasurementSnapshot) {
            CellMeasurementSnapshot videoDetails = (CellMeasurementSnapshot) jobDetails;
            VideoStreamingSpec task = (VideoStreamingSpec) videoDetails.spec;
            LogVideoStreaming videoLog = database.videoStreamingTable
                    .createEntity();

            videoLog.setSecsElapsed(actStart);
            videoLog.setActivityStarts(actStart);
            videoLog.setActivityEnds(actEnd);
            videoLog.setSessionId(session.getSessionId());
            videoLog.setTaskId(task.resourceId);
            videoLog.setRepetition(videoDetails.repetition.intValue() + 1);
            videoLog.setRepetitions(videoDetails.repetitions);
            videoLog.setVideoID(task.label);
            // The access and transfer statuses are copied only when non-null, so the checks
            // further down read back the entity's own values.
            if (videoDetails.accessStatus != null)
                videoLog.setAccessStatus(videoDetails.accessStatus);
            videoLog.setAccessTime(videoDetails.accessTime);
            if (videoDetails.transferStatus != null)
                videoLog.setTransferStatus(videoDetails.transferStatus);
            videoLog.setTransferDuration(videoDetails.transferDuration);
            videoLog.setInitialBuffering(videoDetails.initialBuffering);
            videoLog.setVideoPlayingTime(videoDetails.playingTime);
            videoLog.setNumBufferingPeriods(videoDetails.bufferingPeriods);
            videoLog.setBufferingTime(videoDetails.bufferingTime);
            videoLog.setBufferingTimestamps(videoDetails.bufferingTimestamps);
            videoLog.setErrorCause(videoDetails.errorCode);
            videoLog.setTaskGroup(videoDetails.taskGroup.intValue() + 1);
            videoLog.setToken(videoDetails.description);

            database.videoStreamingTable.cache(videoLog);

            // update report task
            this.taskReport.setType(ServiceType.VideoStreaming);
            this.taskReport.setRepetitions(videoDetails.repetitions);
            this.taskReport.setExecRepetitions(this.taskReport
                    .getExecRepetitions() + 1);

            // Statuses are read back from the entity rather than the snapshot, so a null in the
            // snapshot is judged by the entity's default status.
            TaskStatus access_status = videoLog.getAccessStatus();
            // Ok and Buffering both pass. A failed access counts as a failed repetition and a
            // failed accessibility, and retainability is judged only when access passed, so a rep
            // never counts under both.
            if (access_status != TaskStatus.Ok
                    && access_status != TaskStatus.Buffering) {
                this.taskReport.setFailedRepetitions(this.taskReport
                        .getFailedRepetitions() + 1);
                this.taskReport.setFailedAccessibility(this.taskReport
                        .getFailedAccessibility() + 1);
            } else {
                TaskStatus retainability_status = videoLog
                        .getTransferStatus();
                if (retainability_status != TaskStatus.Ok
                        && retainability_status != TaskStatus.Buffering) {
                    this.taskReport.setFailedRepetitions(this.taskReport
                            .getFailedRepetitions() + 1);
                    this.taskReport.setFailedRetainability(this.taskReport
                            .getFailedRetainability() + 1);
                }
            }
            logMessage("Received video streaming result from JobExecutor. Rep: "
                    + (jobDetails.getPriority() + 1) + " Total: " + jobDetails.getRetries());
        } else if (jobDetails instanceof SignalMeasurementSnapshot) {
            SignalMeasurementSnapshot browsingDetails = (SignalMeasurementSnapshot) jobDetails;
            BrowsingSpec task = (BrowsingSpec) browsingDetails.spec;
            LogWebBrowsing browsingLog = database.webBrowsingTable
                    .createEntity();

            browsingLog.setSecsElapsed(actStart);
            browsingLog.setActivityStarts(actStart);
            browsingLog.setActivityEnds(actEnd);
            browsingLog.setSessionId(session.getSessionId());
            browsingLog.setTaskId(task.resourceId);
            browsingLog.setRepetition(browsingDetails.repetition.intValue() + 1);
            browsingLog.setRepetitions(browsingDetails.repetitions);
            browsingLog.setUrl(task.label);
            // Statuses are copied only when present; delay, duration and jitter figures are copied
            // as they are.
            if (browsingDetails.connectionStatus != null)
                browsingLog.setConnectionStatus(browsingDetails.connectionStatus);
            browsingLog.setConnectionDelay(browsingDetails.connectionDelay);
            if (browsingDetails.transferStatus != null)
                browsingLog.setTransferStatus(browsingDetails.transferStatus);
            browsingLog.setTransferDuration(browsingDetails.transferDuration);
            browsingLog.setJitter(browsingDetails.jitter);
            browsingLog.setJitterRepetitions(browsingDetails.jitterRepetitions);
            browsingLog.setTaskGroup(browsingDetails.taskGroup.intValue() + 1);
            browsingLog.setToken(browsingDetails.description);

            // update report task
            this.taskReport.setType(ServiceType.Browsing);
            this.taskReport.setRepetitions(browsingDetails.repetitions);
            // The connection status is checked before the transfer status, so a rep failing both
            // adds one failed repetition.
            if (browsingDetails.connectionStatus != TaskStatus.Ok) {
                this.taskReport.setFailedRepetitions(this.taskReport
                        .getFailedRepetitions() + 1);
            } else if (browsingDetails.transferStatus != TaskStatus.Ok) {
                this.taskReport.setFailedRepetitions(this.taskReport
                        .getFailedRepetitions() + 1);
            } else {
                // Update transfer duration for browsing, a missing previous
                // total counts as 0
                Integer oldDuration = this.taskReport.getTransferDuration() != null ? this.taskReport
                        .getTransferDuration() : 0;
                // Assumes transferDuration is non-null whenever both statuses are Ok, since it is
                // unboxed here. The sum is averaged over successful reps on close.
                this.taskReport.setTransferDuration(browsingDetails.transferDuration.intValue() + oldDuration);
            }
            this.taskReport.setExecRepetitions(this.taskReport
                    .getExecRepetitions() + 1);

            // The entity is cached only after the report is updated, unlike the other branches,
            // which cache first.
            this.database.webBrowsingTable.cache(browsingLog);
            logMessage("Received webbrowsing result from JobExecutor. Rep: "
                    + (jobDetails.getPriority() + 1) + " Total: " + jobDetails.getRetries());
        } else if (jobDetails instanceof ParamsSnapshot) {
            ParamsSnapshot callDetails = (ParamsSnapshot) jobDetails;
            CallSpec task = (CallSpec) callDetails.spec;
            LogActiveCall activeCallLog = database.activeCallTable
                    .createEntity();

            activeCallLog.setSecsElapsed(actStart);
            activeCallLog.setActivityStarts(actStart);
            activeCallLog.setActivityEnds(actEnd);
            activeCallLog.setSessionId(session.getSessionId());
            activeCallLog.setTaskId(task.resourceId);
            activeCallLog.setRepetition(callDetails.repetition.intValue() + 1);
            activeCallLog.setRepetitions(callDetails.repetitions);
            // Phone numbers as a single string
            String phoneNumbers = "";
            // Joins every configured number with single spaces, for example 111 and 222 become
            // "111 222"; an empty list gives an empty string.
            for (int numPos = 0; numPos < task.phoneNumbers.size(); numPos++) {
                phoneNumbers += task.phoneNumbers.get(numPos);
                if (numPos < task.phoneNumbers.size() - 1)
                    phoneNumbers += " ";
            }
            activeCallLog.setPhoneNumber(phoneNumbers);
            if (callDetails.getRangeType() != null)
                activeCallLog.setAccessStatus(callDetails.getRangeType());
            // Access time and active time are both taken from getSampleCount.
            activeCallLog.setAccessTime(callDetails.getSampleCount());
            activeCallLog.setActiveTime(callDetails.getSampleCount());
            // Configured duration comes from getHeight, retainability duration from getBitrate and
            // total duration from getWidth.
            activeCallLog.setConfiguredCallDuration(callDetails.getHeight());
            activeCallLog.setDirection(task.callType);
            activeCallLog.setRetDuration(callDetails.getBitrate());
            if (callDetails.getQuality() != null)
                activeCallLog.setRetStatus(callDetails.getQuality());
            activeCallLog.setTotalCallDuration(callDetails.getWidth());
            activeCallLog.setTaskGroup(callDetails.taskGroup.intValue() + 1);
            activeCallLog.setToken(callDetails.description);

            database.activeCallTable.cache(activeCallLog);

            // update report task
            if (task.callType == CallDirection.Moc) {
                // Moc maps to MOCall; any other direction, null included, maps to MTCall.
                this.taskReport.setType(ServiceType.MOCall);
            } else {
                this.taskReport.setType(ServiceType.MTCall);
            }
            this.taskReport.setCallDirection(task.callType);
            this.taskReport.setRepetitions(callDetails.repetitions);
            this.taskReport.setExecRepetitions(this.taskReport
                    .getExecRepetitions() + 1);

            CallStatuses.AccessStatus access_status = activeCallLog.getAccessStatus();
            CallStatuses.RetainabilityStatus retainability_status = activeCallLog
                    .getRetStatus();
            // A failed access adds to both failed repetitions and failed accessibility.
            // Retainability is checked only when access was Ok, so one call never counts as
            // failing both ways.
            if (access_status != CallStatuses.AccessStatus.Ok) {
                this.taskReport.setFailedRepetitions(this.taskReport
                        .getFailedRepetitions() + 1);
                this.taskReport.setFailedAccessibility(this.taskReport
                        .getFailedAccessibility() + 1);
            } else {
                if (retainability_status != CallStatuses.RetainabilityStatus.Ok) {
                    this.taskReport.setFailedRepetitions(this.taskReport
                            .getFailedRepetitions() + 1);
                    this.taskReport.setFailedRetainability(this.taskReport
                            .getFailedRetainability() + 1);
                }
            }
            logMessage("Received call result from JobExecutor. Rep: "
                    + (jobDetails.getPriority() + 1) + " Total: " + jobDetails.getRetries());
        } else if (jobDetails instanceof ListParamsSnapshot) {
            ListParamsSnapshot httpDetails = (ListParamsSnapshot) jobDetails;
            HttpSpec task = (HttpSpec) httpDetails.spec;

            // Target URLs from stream names
            StringBuilder targetUrls = new StringBuilder();
            // For streaming tasks, the host column holds the space-joined stream names. Otherwise
            // it holds only the first hosts entry, or stays empty when there are no hosts.
            if (task.streaming) {
                // Joins the stream names with single spaces, with no leading or trailing space.
                for (String strItem : httpDetails.tags) {
                    if (targetUrls.length() > 0)
                        targetUrls.append(" ");
                    targetUrls.append(strItem);
                }
            } else {
                if (task.hosts != null && task.hosts.length > 0)
                    targetUrls.append(task.hosts[0]);
            }

            // Apart from the host string built above, the entity takes the spec's alias, method
            // and streaming flag and the snapshot's timings, statuses, window and jitter figures.
            LogHttp httpLog = database.httpTable.createEntity();

            httpLog.setSecsElapsed(actStart);
            httpLog.setActivityStarts(actStart);
            httpLog.setActivityEnds(actEnd);
            httpLog.setSessionId(session.getSessionId());
            httpLog.setTaskId(task.resourceId);
            httpLog.setRepetition(httpDetails.repetition.intValue() + 1);
            httpLog.setRepetitions(httpDetails.repetitions);
            httpLog.setHost(targetUrls.toString());
            httpLog.setHostsAlias(task.hostsAlias);
            httpLog.setTransferSize(httpDetails.transferSize);
            httpLog.setIsStreams(task.streaming);
            httpLog.setMethod(task.transport);
            httpLog.setAccessTime(httpDetails.accessTime);
            if (httpDetails.accessStatus != null)
                httpLog.setAccessStatus(httpDetails.accessStatus);
            httpLog.setTransferTime(httpDetails.transferTime);
            if (httpDetails.transferStatus != null)
                httpLog.setTransferStatus(httpDetails.transferStatus);
            httpLog.setJitter(httpDetails.jitter);
            httpLog.setJitterRepetitions(httpDetails.jitterRepetitions);
            httpLog.setTaskGroup(httpDetails.taskGroup.intValue() + 1);
            httpLog.setTransferBytesWindow(httpDetails.transferBytesWindow);
            httpLog.setWindowSize(httpDetails.windowSize);
            httpLog.setActiveStreams(httpDetails.activeStreams);
            httpLog.setToken(httpDetails.description);

            database.httpTable.cache(httpLog);

            // update report task
            if (task.streaming)
                this.taskReport.setType(ServiceType.HttpStreams);
            else
                this.taskReport.setType(ServiceType.Http);
            this.taskReport.setDirection(task.transport);
            this.taskReport.setRepetitions(httpDetails.repetitions);
            // A failed access counts as a failed rep and skips both the speed and the average
            // updates.
            if (httpDetails.accessStatus != TaskStatus.Ok) {
                this.taskReport.setFailedRepetitions(this.taskReport
                        .getFailedRepetitions() + 1);
            } else {
                // Per-rep transfer speed in bits per second
                if (httpDetails.windowSize != null) {
                    // Transfer speed keeps the highest per-rep speed, computed from the bytes
                    // counted in the window over the window size: 250,000 bytes in 500 ms gives
                    // round(2,000,000 / 0.5) = 4,000,000. A null byte count sets it to 0 and a
                    // null window to null, each replacing the maximum kept so far.
                    if (httpDetails.transferBytesWindow != null) {
                        long bytes = httpDetails.transferBytesWindow;
                        int duration = httpDetails.windowSize;
                        int transferSpeed = Math.round(bytes
                                * 8.0f / (duration / 1000.0f));
                        if (this.taskReport.getTransferSpeed() != null) {
                            this.taskReport.setTransferSpeed(Math.max(
                                    this.taskReport.getTransferSpeed(),
                                    transferSpeed));
                        } else {
                            this.taskReport
                                    .setTransferSpeed(transferSpeed);
                        }
                    } else { // transfer bytes is null
                        this.taskReport.setTransferSpeed(0);
                    }
                } else { // execution window size is null
                    this.taskReport.setTransferSpeed(null);
                }
                // End per-rep transfer speed

                if (httpDetails.transferStatus != TaskStatus.Ok) {
                    // The speed above is recorded even when the transfer itself then fails; only
                    // the average, maximum and duration wait for a successful transfer.
                    this.taskReport.setFailedRepetitions(this.taskReport
                            .getFailedRepetitions() + 1);
                } else {
                    // A missing size or time counts as 0 before the speed is derived.
                    long bytes = httpDetails.transferSize != null ? httpDetails.transferSize
                            : 0;
                    int duration = httpDetails.transferTime != null ? httpDetails.transferTime
                            : 0;

                    // Update average, maximum for http, accounting for null
                    // values (null == 0)
                    int oldAvg = this.taskReport.getAverage() != null ? this.taskReport
                            .getAverage() : 0;
                    int oldMax = this.taskReport.getMaximum() != null ? this.taskReport
                            .getMaximum() : 0;
                    int oldDuration = this.taskReport
                            .getTransferDuration() != null ? this.taskReport
                            .getTransferDuration() : 0;
                    // Same bits-per-second formula as FTP, but in float, and Math.round on a float
                    // already returns an int: 1,000,000 bytes in 4000 ms gives 2,000,000.
                    int avgNew = Math.round(bytes * 8.0f
                            / (duration / 1000.0f));
                    if (avgNew > oldMax)
                        this.taskReport.setMaximum(avgNew);
                    // store sum of speeds (averaged when the task report is closed).
                    this.taskReport.setAverage(oldAvg + avgNew);
                    this.taskReport
                            .setTransferDuration(oldDuration + duration);
                }
            }
            this.taskReport.setExecRepetitions(this.taskReport
                    .getExecRepetitions() + 1);
            logMessage("Received HTTP result from JobExecutor. Rep: "
                    + (jobDetails.getPriority() + 1) + " Total: " + jobDetails.getRetries());
        } else if (jobDetails instanceof ItemsParamsSnapshot) {
            ItemsParamsSnapshot smsAResultWrapper = (ItemsParamsSnapshot) jobDetails;
            int delays = 0;
            for (TextParams smsAResult : smsAResultWrapper.items) {
                // Each item first copies the shared fields from its wrapper, so its spec, task
                // group and repetitions are set before they are read below.
                smsAResult.copyFrom(smsAResultWrapper);
                JobSpec task = (SmsTask2) smsAResult.spec;
                LogSmsA smsAEntity = database.smsTable.createEntity();

                smsAEntity.setSecsElapsed(actStart);
                smsAEntity.setSessionId(session.getSessionId());
                smsAEntity.setTaskId(task.resourceId);
                smsAEntity.setUuid(smsAResult.uuid);
                smsAEntity.setNtpTimestamp(smsAResult.ntpTimestamp);
                smsAEntity.setDestinationNumber(smsAResult.destinationNumber);
                smsAEntity.setAccessStatus(smsAResult.accessStatus);
                smsAEntity.setAccessibilityExtraErrorCode(smsAResult.accessibilityExtraErrorCode);
                // Unlike the other result types, the repetition is stored as delivered, without
                // adding one.
                smsAEntity.setRepetition(smsAResult.repetition);
                smsAEntity.setRepetitions(smsAResult.repetitions);
                smsAEntity.setTaskGroup(smsAResult.taskGroup.intValue() + 1);
                smsAEntity.setBodyHash(smsAResult.bodyHash);
                smsAEntity.setBodyLength(smsAResult.bodyLength);
                // Only items that report an access time add to the delay sum.
                if (smsAResult.accessTime != null) {
                    smsAEntity.setAccessTime(smsAResult.accessTime.intValue());
                    delays += smsAResult.accessTime;
                }
                if (smsAResult.smscNumber != null)
                    smsAEntity.setSmscNumber(smsAResult.smscNumber);
                // An SMSC delivery timeout counts as a failed accessibility, and the check below
                // also counts it as a failed repetition.
                if (smsAResult.accessStatus == SmsStatus.SmscDeliveryTimeout)
                    this.taskReport.setFailedAccessibility(this.taskReport
                            .getFailedAccessibility() + 1);
                // Only Ok and a user cancel while waiting for SMSC delivery count as successful.
                // Every other status counts as failed, and every message counts as executed.
                if (smsAResult.accessStatus != SmsStatus.Ok
                        && smsAResult.accessStatus != SmsStatus.CancelledByUserWaitingSmscDelivery) {
                    this.taskReport.setFailedRepetitions(this.taskReport
                            .getFailedRepetitions() + 1);
                }
                this.taskReport.setExecRepetitions(this.taskReport
                        .getExecRepetitions() + 1);
                smsAEntity.setToken(smsAResult.description);

                database.smsTable.cache(smsAEntity);

            }
            // Update report task
            this.taskReport.setType(ServiceType.SmsA);
            this.taskReport.setRepetitions(smsAResultWrapper.repetitions);
            this.taskReport.setAverage(delays);

            logMessage("Received smsA result from JobExecutor. Rep: "
                    + (jobDetails.getPriority() + 1) + " Total: " + jobDetails.getRetries());
        } else if (jobDetails instanceof MeasurementSnapshot) {
            MeasurementSnapshot udpDetails = (MeasurementSnapshot)jobDetails;
            UdpTask2 task = (UdpTask2) jobDetails.getSpec();
            LogUdp udpLog = database.udpTable.createEntity();

            udpLog.setSessionId(session.getSessionId());
            udpLog.setSecsElapsed(actStart);
            udpLog.setActivityStarts(actStart);
            udpLog.setActivityEnds(actEnd);
            udpLog.setTaskId(task.resourceId);
            udpLog.setTaskGroup(udpDetails.taskGroup.intValue() + 1);
            udpLog.setRepetition(udpDetails.repetition.intValue() + 1);
            udpLog.setRepetitions(udpDetails.repetitions);
            // Repetition duration is the snapshot's timestamp minus its initial timestamp,
            // narrowed to int.
            udpLog.setRepetitionDuration((int) (udpDetails.timestamp - udpDetails.initTimestamp));
            udpLog.setHost(task.hostName);
            udpLog.setPort(task.port);
            udpLog.setNumberPackets(task.numberPackets);
            udpLog.setPacketSize(task.packetSize);
            udpLog.setPacketTimeout(task.packetTimeout);
            udpLog.setPacketInterval(task.packetInterval);
            udpLog.setStatus(udpDetails.status);
            udpLog.setPacketsSent(udpDetails.packetsSent);
            // Packets received come from packetsCorrect and jitter from ratioD.
            udpLog.setPacketsReceived(udpDetails.packetsCorrect);
            udpLog.setLatencyAvg(udpDetails.latencyAvg);
            udpLog.setJitter(udpDetails.ratioD);
            udpLog.setToken(udpDetails.description);

            database.udpTable.cache(udpLog);

            // Report task
            this.taskReport.setType(ServiceType.Udp);
            this.taskReport.setRepetitions(udpDetails.repetitions);

            if (udpDetails.status != TaskStatus.Ok) {
                this.taskReport.setFailedRepetitions(this.taskReport
                        .getFailedRepetitions() + 1);
            } else {
                int oldAvg = this.taskReport.getAverage() != null ? this.taskReport
                        .getAverage() : 0;
                int oldMax = this.taskReport.getMaximum() != null ? this.taskReport
                        .getMaximum() : 0;

                // Average latency is scaled by 1000 and truncated, so 0.0456 becomes 45. The
                // running sum and maximum follow the same rules as ping.
                int latencyAvgMillis = (int) (udpDetails.latencyAvg * 1000.0);

                if (latencyAvgMillis > oldMax) {
                    this.taskReport.setMaximum(latencyAvgMillis);
                }

                this.taskReport.setAverage(oldAvg + latencyAvgMillis);
            }
            this.taskReport.setExecRepetitions(this.taskReport
                    .getExecRepetitions() + 1);

            logMessage("Received udp result from JobExecutor. Rep: "
                    + (jobDetails.getPriority() + 1) + " Total: " + jobDetails.getRetries());
        } else {
            // An unrecognised snapshot still used up its activity window above, but leaves the
            // task report untouched.
            logMessage("[ALERT] Received unknown "
                    + jobDetails.getClass()
                    + " result from JobExecutor. Not implemented ! !");
        }
    }

    /*
     * Called from onTick whenever the current job cycle expires or fails to
     * start; finalizes the session and closes its database.
     */
    private synchronized void closeJobSession(JobStatus jobStatus) {
        // Starts true, so when there is nothing to close the end notification still reports
        // success.
        boolean success = true;
        try {
            // Nothing is closed while IDLE or when no session was opened; the finally block still
            // publishes the end notification.
            if (!isIdle()) {
                if (session != null) {
                    long secsElapsed = this.secsElapsed.get();

                    // Finish the NxRay entity
                    this.sessionLog.setJobStatus(jobStatus);
                    this.database.nxRayTable.cache(this.sessionLog);
                    this.database.nxRayTable.discard(this.sessionLog);
                    this.sessionLog = null;

                    // Disconnect cycle event
                    core.persistence.logSessionStore.recordSessionEvent(database, session,
                            SessionEvent.Disconnecting, secsElapsed);
                    core.persistence.logSessionStore.recordSessionEvent(database, session,
                            SessionEvent.Disconnected, secsElapsed);
                    // End cycle
                    core.persistence.logSessionStore.recordSessionEvent(database, session,
                            SessionEvent.PartEnd, secsElapsed);
                    // Session end

                    core.persistence.logSessionStore.recordSessionEvent(database, session,
                            SessionEvent.SessionEnd, secsElapsed);

                    recordOs(database.osTable, session);
                    
                    // The subclass callback runs while the session database is still open and
                    // before the cached records are flushed.
                    onSessionClosed(session, secsElapsed);

                    lastLocation = null;
                    lastOperator = null;

                    // Write cached records
                    core.dataStore.flush();

                    // The session is cached by id first; the data technology mask is applied
                    // before the last cache call so the stored session carries it.
                    core.persistenceStore.sessions.cacheById(
                            session,
                            session);
                    // Apply the accumulated data technologies before the
                    // session is stored for the last time.
                    session.setDataTechnologies(dataTechnologies);

                    core.persistenceStore.sessions.cache(session);
                    
                    // Close time is the start timestamp plus 1000 times the elapsed counter: start
                    // 1,000,000 with counter 5 gives 1,005,000.
                    long browserTimestamp = logSessionTimestamp + 1000 * secsElapsed; 
                    logMessage("Closing JobSession. [SessionId: "
                            + session.getSessionId() + " dbId: "
                            + session.getDbId() + " logSessionTimestamp: "
                            + timestampFormat.format(new Date(logSessionTimestamp)) + " (" + logSessionTimestamp
                            + ") closeTimestamp: " + timestampFormat.format(new Date(browserTimestamp)) + " (" + browserTimestamp
                            + ") sessionTrigger: " + session.getSessionTrigger()
                            + " secsElapsed: "
                            + this.secsElapsed.get() + "]");

                    // The status is updated while the session entity is still held, before it is
                    // discarded and the field cleared.
                    core.persistence.sessionManager.updateStatus(session);

                    core.persistenceStore.sessions.discard(session);
                    session = null;

                    // Closed last, after every write to the database above; closeDatabase throws
                    // if no database id is set.
                    closeDatabase();
                }
            }
        } catch (Exception e) {
            // Any exception skips the remaining close steps, so the session field may still be
            // set, and subscribers are told the close failed.
            success = false;
            logException("Exception closing the job session.", e);
        } finally {
            notifySessionEnd(success);
        }
    }

    private boolean isIdle() {
        return this.state.get() == State.IDLE;
    }

    /*
     * Called when the current job cycle ends; stores the cycle report and
     * publishes the current task report.
     */
    private synchronized void saveCycleReport(JobStatus jobStatus) {
        // Does nothing without an open session, neither saving nor publishing anything.
        if (!isIdle() && session != null) {
            synchronized (dbLock) {

                ReportSession cycleReport = core.persistenceStore.reportSessions
                        .createEntity();

                cycleReport.setInstallId(session.getInstallId());
                cycleReport.setSessionId(session.getSessionId());
                cycleReport.setSessionTrigger(session.getSessionTrigger());
                cycleReport.setDbId(session.getDbId());
                // The report is stamped with the session's daily timestamp and takes the job name
                // from the NxRay row, which therefore must still exist.
                cycleReport.setTimestamp(session.getDailyTimestamp());
                cycleReport.setJobName(sessionLog.getJobName());
                cycleReport.setStatus(jobStatus);
                cycleReport.setReportEnded(true);
                cycleReport.setDataTechnologies(dataTechnologies);
                // Position and accuracy come from the stable buffer as they stand at save time.
                cycleReport.setLatitude(core.bufferStore.stableBucket.location.latitude);
                cycleReport.setLongitude(core.bufferStore.stableBucket.location.longitude);
                cycleReport.setHorizontalAccuracy(core.bufferStore.stableBucket.location.accuracy);

                core.persistenceStore.reportSessions
                        .cache(cycleReport);
                core.persistenceStore.reportSessions
                        .discard(cycleReport);

                logMessage("Saved cycle report. [Sessionid: "
                        + session.getSessionId() + " JobStatus: "
                        + cycleReport.getStatus().toString() + "]");
            }

            // Publishes the current task report under MSG_NEW_JOB_LIST; between tasks this field
            // is null and null is what gets sent.
            Settings2 bundle = new Settings2(
                    ReportSubscriber.ReportMessage.MSG_NEW_JOB_LIST);
            bundle.put("task_report", this.taskReport);
            core.subscribers.reportSubscriber.subscribe(bundle);
        }
    }

    private boolean isExpiring() {
        return this.state.get() == State.EXPIRING;
    }

    /*
     * Creates a task report when a task starts. The task report is filled with
     * measured data after each repetition and closed when the task finishes.
     */
    private synchronized void createTaskReport() {

        // Reports are created only while a cycle is active, and at most one can be open at a time.
        if (!isIdle()) {
            if (this.taskReport != null) {
                throw new IllegalStateException("Report task not closed");
            }

            // Daily timestamp plus 1000 times the elapsed counter, kept as a string: "1000000"
            // with counter 3 gives "1003000".
            String timestamp = String.valueOf(Long.parseLong(session
                    .getDailyTimestamp()) + secsElapsed.get() * 1000);

            synchronized (dbLock) {
                // All counters start at 0 so the result handlers can increment them without null
                // checks.
                this.taskReport = core.persistenceStore.reportTasks
                        .createEntity();
                this.taskReport.setInstallId(session.getInstallId());
                this.taskReport.setSessionId(session.getSessionId());
                this.taskReport.setSessionTrigger(session.getSessionTrigger());
                this.taskReport.setTimestamp(timestamp);
                this.taskReport.setExecRepetitions(0);
                this.taskReport.setFailedRepetitions(0);
                this.taskReport.setFailedAccessibility(0);
                this.taskReport.setFailedRetainability(0);
                this.taskReport.setTaskEnded(false);
                this.taskReport.setLatitude(core.bufferStore.stableBucket.location.latitude);
                this.taskReport.setLongitude(core.bufferStore.stableBucket.location.longitude);
                this.taskReport.setHorizontalAccuracy(core.bufferStore.stableBucket.location.accuracy);
                // Connectivity type is set only when the stable buffer knows it; otherwise the
                // entity keeps its default.
                ConnectivityType type = core.bufferStore.stableBucket.stable.networkType;
                if(type != null) 
                    this.taskReport.setConnectivityType(type);
                core.persistenceStore.reportTasks
                        .cache(this.taskReport);

                logMessage("Created a task report. [Sessionid: "
                        + session.getSessionId() + "]");
            }

        }
    }

    /*
     * Closes the current task report. Calculates average throughput per rep out
     * of accumulated readings and updates the maximum.
     */
    private synchronized void closeTaskReport() {
        // Requires an open report from createTaskReport, since taskReport is dereferenced at once.
        if (!isIdle()) {

            // Position is refreshed at close, overwriting the values taken when the report was
            // created.
            this.taskReport.setLatitude(core.bufferStore.stableBucket.location.latitude);
            this.taskReport.setLongitude(core.bufferStore.stableBucket.location.longitude);
            this.taskReport.setHorizontalAccuracy(core.bufferStore.stableBucket.location.accuracy);

            // Calculate averages
            int nReps = taskReport.getExecRepetitions()
                    - taskReport.getFailedRepetitions();

            // Sums turn into averages over successful reps: 3 executed, 1 failed and a sum of 9000
            // give nReps 2 and average 4500, using integer division.
            if (nReps > 0) {
                Integer averageTP = taskReport.getAverage() != null ? taskReport
                        .getAverage() : 0;
                averageTP /= nReps;
                taskReport.setAverage(averageTP);

                Integer maximum = taskReport.getMaximum();
                // The maximum is raised to the average when it is missing or smaller, so it never
                // ends below the average.
                if (maximum == null || averageTP > maximum.intValue()) {
                    taskReport.setMaximum(averageTP);
                }

                // The summed transfer duration is divided by the same successful rep count as the
                // average.
                Integer objective_time = taskReport
                        .getTransferDuration() != null ? taskReport
                        .getTransferDuration() : 0;
                objective_time /= nReps;
                taskReport.setTransferDuration(objective_time);

                // Location summaries are updated only for downlink FTP, HTTP and HTTP stream
                // tasks.
                if (taskReport.getDirection() == NetDirection.Down
                        && (taskReport.getType() == ServiceType.Ftp
                                || taskReport.getType() == ServiceType.Http
                                || taskReport.getType() == ServiceType.HttpStreams)) {
                    // A summary needs both coordinates, an accuracy not above 200.0, and both the
                    // maxRtt and minBw values.
                    if (taskReport.getLatitude() != null &&
                            taskReport.getLongitude() != null &&
                            !(taskReport.getHorizontalAccuracy() > 200.0)
                            &&
                            core.bufferStore.stableBucket.stable.maxRtt != null &&
                            core.bufferStore.stableBucket.stable.minBw != null) {
                        // Add the measurement to the appropriate
                        // location summaries
                        String currentDay = core.eventServices.dayFormat.format(new Date(System
                                .currentTimeMillis()));
                        // The part count forms part of the key, so each part of a session builds
                        // its own summaries.
                        int partCount = this.session.getPartCount();
                        // Each measurement goes into three grids whose cell sizes are given in
                        // millionths of the coordinate.
                        int[] locationPrecisions = new int[] { 1000,
                                8000, 64000 };
                        for (int r : locationPrecisions) {
                            // Snaps the coordinate down to its grid cell. Subtracting r - 1 before
                            // the truncating division makes negatives round down: -500 with r 1000
                            // becomes -1499, then -1, then -1000, while 46512345 becomes 46512000.
                            int latMicros = (int) (this.taskReport
                                    .getLatitude() * 1e6);
                            int lonMicros = (int) (this.taskReport
                                    .getLongitude() * 1e6);
                            // round gps coordinates down to multiples of 'r'
                            if (latMicros < 0)
                                latMicros -= (r - 1);
                            if (lonMicros < 0)
                                lonMicros -= (r - 1);
                            latMicros /= r;
                            lonMicros /= r;
                            latMicros *= r;
                            lonMicros *= r;
                            // The key joins day, maxRtt, minBw, grid size, both snapped
                            // coordinates and part count with slashes, so equal keys accumulate
                            // into one summary row.
                            String locKey = currentDay
                                    + "/"
                                    + core.bufferStore.stableBucket.stable.maxRtt
                                    + "/"
                                    + core.bufferStore.stableBucket.stable.minBw
                                    + "/"
                                    + r
                                    + "/"
                                    + latMicros
                                    + "/"
                                    + lonMicros
                                    + "/" + partCount;
                            // Reuses the day's summary for that key, or starts a new one tagged
                            // with the part count.
                            LogLocationSummary location = database.locationSummaryTable
                                    .findById(locKey);
                            if (location == null) {
                                location = database.locationSummaryTable
                                        .createEntity();
                                location.setKey(locKey);
                                location.setPart(partCount);
                            }

                            // Update total throughput.
                            Integer throughput = this.taskReport
                                    .getAverage();
                            // Adds the averaged throughput and counts one more task; a null or
                            // negative average leaves the summary unchanged.
                            if (throughput != null && throughput >= 0) {
                                location.setTotalThroughputDown(
                                        (location.getTotalThroughputDown() != null ? location
                                                .getTotalThroughputDown()
                                                : 0) + throughput);
                                location.setThroughputDownTasks(
                                        (location.getThroughputDownTasks() != null ? location
                                                .getThroughputDownTasks() : 0) + 1);
                            }
                            database.locationSummaryTable
                                    .cache(location);
                        }
                    }
                }

            } else { // Setup a default value
                // With no successful rep, every figure is zeroed so the report never carries
                // partial sums.
                this.taskReport.setMaximum(0);
                this.taskReport.setAverage(0);
                this.taskReport.setTransferDuration(0);
            }

            this.taskReport.setTaskEnded(true);

            logMessage(Strings.format("ReportTask: %d failed/%d executed",
                    taskReport.getFailedRepetitions(), taskReport.getExecRepetitions()));

            // Written under dbLock, like the other report writes.
            synchronized (dbLock) {
                core.persistenceStore.reportTasks
                        .cache(this.taskReport);
            }
            // Publishes the closed report under MSG_NEW_TASK_REPORT, then drops the reference so
            // the next createTaskReport is allowed.
            Settings2 bundle = new Settings2(
                    ReportSubscriber.ReportMessage.MSG_NEW_TASK_REPORT);
            bundle.put("task_report", this.taskReport);
            core.subscribers.reportSubscriber.subscribe(bundle);

            logMessage("Saved the task report. [Sessionid: "
                    + session.getSessionId() + "]");
            this.taskReport = null;
        }
    }

    // Called on every tick with the accumulated and the newly elapsed time
    protected abstract void updateMetrics(long milli, long milli1);

    /**
     * Callbacks this agent ignores are final and empty, so subclasses cannot hook into them.
     */
    @Override
    public final void onYouTubePlayerRequested() {

    }

    @Override
    public final void onUpdatedProgress(float arg0, float arg1) {
    }

    /**
     * Stores the cycle index, total and spec, then moves to STARTING so the next onTick opens the
     * session with them.
     */
    @Override
    public final void onCycleStarted(int jobCycle, int jobCycleTotal,
            NamedSpec jobSpec) {
        this.cycleNumber = jobCycle;
        this.totalCycles = jobCycleTotal;
        this.jobSet = jobSpec;
        synchronized (this.stateLock) {
            setState(State.STARTING);
        }
    }

    @Override
    public final void onNewThroughput(long arg0, int arg1) {
    }

    /**
     * Opens or closes the job session as the current state requires and, while
     * the license is valid, advances the session time and records the pending
     * events.
     */
    public final synchronized void onTick(long millisElapsed, boolean isRoaming,
            boolean handover) {
        // Becomes true only when a current client exists and its operator check passes.
        boolean isValid = false;
        synchronized (this.stateLock) {
            // While IDLE the tick does nothing at all, not even advancing the elapsed counter.
            if (isIdle())
                return;
            // A failed open still runs closeJobSession, which sends the end notification, then
            // goes back to IDLE and drops the cycle.
            if (this.state.get() == State.STARTING) {
                // Attempt to start the job set
                if (!openJobSession(this.cycleNumber, this.totalCycles,
                        this.jobSet)) {
                    // Failed to open the session, abort the job set
                    closeJobSession(expiredStatus);
                    setState(State.IDLE);
                    return;
                }
                // LOGGING is left only when onJobStatusChanged sets EXPIRING.
                setState(State.LOGGING);
            } else if (isExpiring() && this.session == null) {
                // A cycle that expires before any session opened just reports a failed end and
                // returns to IDLE.
                notifySessionEnd(false);
                setState(State.IDLE);
            }
        }

        if (session != null) {

            // Validate license also after allocating persistence
            Client agent = core.persistence.clientRegistry.getCurrentClient();
            // Without a current client the tick counts as invalid; the session is not marked
            // invalidated, but the warning path below still runs.
            if (agent != null) {
                Integer mcc = core.bufferStore.stableBucket.stable.maxRtt;
                Integer mnc = core.bufferStore.stableBucket.stable.minBw;
                // The check reads the maxRtt and minBw values under the names mcc and mnc, and a
                // failure marks the session as invalidated.
                if (!core.persistence.operatorWhiteListCache.isOperatorSupported(agent, mcc, mnc)) {
                    session.setInvalidated(true);
                } else {
                    // Clearing the last warned value lets the next unsupported network raise a new
                    // warning.
                    lastCount = null;
                    isValid = true;
                }
            }

            // Invalid ticks neither advance the counter nor record events, and they skip the
            // EXPIRING check below, so a session closes only on a valid tick.
            if (!isValid) {
                Integer mcc = core.bufferStore.stableBucket.stable.maxRtt;
                // A warning is recorded once per distinct pair: values 12 and 3 give 12 * 1000 + 3
                // = 12003, and the warning repeats only when the pair changes or a valid tick
                // clears it.
                Integer mnc = core.bufferStore.stableBucket.stable.minBw;
                // Warn once per unsupported network
                if (mcc != null && mnc != null
                        && (lastCount == null || lastCount.intValue() != ((mcc * 1000) + mnc))) {
                    // Record a warning
                    GeneralEvent e = new GeneralEvent(
                            SystemClock.elapsedRealtime(),
                            GeneralEventType.OperatorNotSupported);
                    OperatorEventData rxLvlData = new OperatorEventData(e, isRoaming);
                    LinkedList<OperatorEventData> eventList = new LinkedList<OperatorEventData>();
                    eventList.add(rxLvlData);
                    // The warning is stamped with the current elapsed counter and records the
                    // roaming flag.
                    super.recordSystemEvents(eventList,
                            database.eventsTable, (int) secsElapsed.get() * 1000);
                    lastCount = (mcc * 1000) + mnc;
                }

            } else {
                DataTechnology technology = core.bufferStore.stableBucket.stable.uploadLimitType;
                // Each valid tick ORs in the technology currently reported, so the mask keeps
                // every technology seen during the session.
                if (technology != null) {
                    dataTechnologies |= DataTechnology
                            .toMask(technology);
                }
                // Update total session time
                secsElapsed.addAndGet(millisElapsed);
                // Subclasses get the updated total first and this tick's increment second.
                updateMetrics(this.secsElapsed.get(), millisElapsed);

                // Pending call failures, state changes, service states, timed events, located
                // events and handovers are all recorded against the updated counter.
                super.recordCallFailures(database.eventsTable,
                        database.locatedEventsTable, (int) secsElapsed.get() * 1000);

                super.recordStateChanges(database.eventsTable,
                        database.locatedEventsTable, (int) secsElapsed.get() * 1000);
                super.recordServiceStates(database.eventsTable,
                        database.locatedEventsTable, (int) secsElapsed.get() * 1000);
                super.recordEvents(core.bufferStore.stableBucket.timedEvents,
                        database.eventsTable, (int) secsElapsed.get() * 1000);
                super.recordLocatedEvents(core.bufferStore.stableBucket.timedCells,
                        database.eventsTable, database.locatedEventsTable,
                        (int) secsElapsed.get() * 1000);
                super.recordHandover(database.eventsTable, (int) secsElapsed.get() * 1000,
                        0, isRoaming, handover);
                // Location summaries are flushed on every valid tick, including those cached by
                // closeTaskReport.
                super.flushLocationSummaries(database.locationSummaryTable);

                synchronized (this.stateLock) {
                    // Closes only after this tick's records are written, so the closing events
                    // come after them.
                    if (isExpiring()) {
                        // Attempt to close the current job
                        closeJobSession(expiredStatus);
                        // Switch state to idle, cancel the request
                        setState(State.IDLE);
                    }
                }
            }
        }
    }

    @Override
    public final void onWebViewNeedRefresh(WebView arg0) {
    }

    /**
     * Moves the end of the newest window to the current counter, keeping its start. It needs a
     * window queued by onLoopRepeated; with an empty list the index is -1 and get throws.
     */
    @Override
    public final void onRttData(JobDetails arg0) {
        int windowIndex = this.activityWindows.size() - 1;
        long timeStamp = this.secsElapsed.get();
        Pair<Long, Long> window = this.activityWindows
                .get(windowIndex);
        window = new Pair<Long, Long>(window.first, timeStamp);
        this.activityWindows.set(windowIndex, window);
    }

    /**
     * A new task always starts a new report; a report left open by the previous task makes
     * createTaskReport throw.
     */
    @Override
    public final void onJobSpec(JobSpec task) {
        this.createTaskReport();
    }

    /**
     * Opens an activity window for this repetition, starting and ending at the current elapsed
     * counter. onRttData moves its end forward, and handleJobResult consumes it.
     */
    @Override
    public final void onLoopRepeated(JobSpec task, LoopSpec loopTask, int rep) {
        long timeStamp = this.secsElapsed.get();
        this.activityWindows
                .add(new Pair<Long, Long>(Long.valueOf(
                        timeStamp), Long.valueOf(timeStamp)));
    }

    @Override
    public final void onTaskStarted(JobSpec arg0, LoopSpec arg1, int arg2, int arg3) {
    }

    /**
     * Closing here pairs with the creation in onJobSpec and publishes the finished report.
     */
    @Override
    public final void onTaskEnded(JobSpec task, LoopSpec loopTask,
            TaskStatus resultStatus, int rep, int size) {
        this.closeTaskReport();
    }

    @Override
    public final void onJobStarted(TestSpec arg0) {
    }

    @Override
    public final void onJobEnded(JobStatus expired) {
    }

    /**
     * Only stores the three values; openJobSession reads them when the next session opens.
     */
    @Override
    public final void onJobTriggered(License2 cycleConfig, JobTrigger sessionTrigger,
            TestSpec jobInfo) {
        this.cycleConfig.set(cycleConfig);
        this.sessionTrigger.set(sessionTrigger);
        this.jobInfo.set(jobInfo);
    }

    /**
     * Subclass callback that allows to record additional data when a session
     * starts. At this point, the session database is already open and records
     * content of basic system and application state.
     */
    protected abstract void onSessionOpened(Session session);

    /**
     * Subclass callback that allows to finalize records when a session closes.
     * At this point, the session database hasn't been closed yet but all basic
     * records and aggregations have been closed.
     */
    protected abstract void onSessionClosed(Session session, long sessionElapsedTime);

    /**
     * Writes one activity row at the given elapsed time with every activity flag set, then
     * releases the entity. The elapsed value is narrowed to int, and a session must be open.
     */
    protected final void logActivity(Repository<LogActivity> repository, long secsElapsed) {
        LogActivity activity = repository.createEntity();
        activity.setSecsElapsed((int) secsElapsed);
        activity.setSessionId(session.getSessionId());
        activity.setActivityIpUp(true);
        activity.setActivityIpDown(true);
        activity.setActivityRadioUp(true);
        activity.setActivityRadioDown(true);
        activity.setUserActivity(true);
        repository.cache(activity);
        repository.discard(activity);
    }

    @Override
    public final void onSmsUpdateState(Integer arg0, String arg1) {
    }

    @Override
    public final void onMessage(String dnsHost) {
    }

    @Override
    public final void onCycleEnd() {
    }

    /**
     * All result handling runs in the synchronized handleJobResult, which consumes the oldest
     * activity window.
     */
    @Override
    public final void onJobDetails(JobDetails details) {
        handleJobResult(details);
    }

    /**
     * The cycle report is saved before switching to EXPIRING. onTick closes the session only after
     * seeing EXPIRING, so the session is still open when the report reads it.
     */
    @Override
    public final void onJobStatusChanged(JobStatus status) {
        saveCycleReport(status);
        synchronized (this.stateLock) {
            setState(State.EXPIRING);
            expiredStatus = status;
        }
    }

    /**
     * Same as logActivity but writes a LogActivityPlus row: every flag is set, the entity is
     * cached, then released.
     */
    protected final void logActivityPlus(
            Repository<LogActivityPlus> repository, long secsElapsed) {
        LogActivityPlus activity = repository.createEntity();
        activity.setSecsElapsed((int) secsElapsed);
        activity.setSessionId(session.getSessionId());
        activity.setActivityIpUp(true);
        activity.setActivityIpDown(true);
        activity.setActivityRadioUp(true);
        activity.setActivityRadioDown(true);
        activity.setUserActivity(true);
        repository.cache(activity);
        repository.discard(activity);
    }

    private synchronized boolean openDatabase() {
        // A database still open from an earlier session is closed first and the event is logged as
        // a warning.
        if (sessionDbId != null) {
            closeDatabase();
            logMessage("Warning - Trying to create a new job session without closing the previous one.");
        }
        Client client = null;
        int dbid = 0;

        synchronized (dbLock) {
            client = core.persistence.clientRegistry.getCurrentClient();
            // The exception reaches openJobSession's catch, which turns it into a failed start.
            if (client == null) {
                throw new IllegalStateException("Client null");
            }

            // Reserves the client's next id: with next id 7, this session uses 7 and the client
            // stores 8. The client is cached and flushed right away, so the next session never
            // reuses the number.
            dbid = client.getNextDbId();
            client.setNextDbId(dbid + 1);
            core.persistenceStore.clients.cache(client);
            ((BaseCacheDao) core.persistenceStore.clients).flush();
        }

        boolean success = true;

        try {
            // The file name is built from the install id and the reserved id, so each session gets
            // its own database file.
            String dbname = SessionFiles.jobDbName(client.getInstallId(), dbid);
            logMessage("Creating database: " + dbname);
            this.database.openDatabase(dbname);
        } catch (SQLiteException e) {
            // Only SQLite failures are caught here and turned into a false result; other
            // exceptions propagate to the caller.
            logException("Exception creating a job database. ", e);
            success = false;
        }

        // Set even when the open failed, so a later closeDatabase or openDatabase still finds an
        // id to release.
        sessionDbId = dbid;
        return success;
    }

    /**
     * Closes the session database and clears the id. It throws if no id is set, so every close
     * must follow an openDatabase.
     */
    private synchronized void closeDatabase() {
        if (sessionDbId == null) {
            throw new IllegalStateException("DB already closed");
        }
        this.database.close();
        sessionDbId = null;
    }
}

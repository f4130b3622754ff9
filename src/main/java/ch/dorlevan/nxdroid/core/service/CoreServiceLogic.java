/*
 * Runs the periodic core service tick and the alarm scheduling around it. Each call to tick
 * measures the seconds elapsed on the uptime clock and passes them to onTick, the buffer store,
 * the collectors and the recorder. It then takes the object lock to close out a finished job,
 * start server communication, run due scheduled jobs, retry pending log uploads and start the
 * six-hourly zip cleanup. Last, it may rearm an AlarmManager wakeup through scheduleNextExecution.
 * Timestamps, toggle flags, retry counters and last-write times are kept in fields across ticks,
 * and the synchronized methods share the same lock as the tick's decision block.
 */
package ch.dorlevan.nxdroid.core.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import ch.dorlevan.util.DateFormats;
import ch.dorlevan.util.Dates;
import ch.dorlevan.util.Strings;
import ch.dorlevan.nxdroid.core.Constants;
import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.NxEdition;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.BaseCoreService;
import ch.dorlevan.nxdroid.core.export.DeviceStatsAgent;
import ch.dorlevan.nxdroid.core.export.FlushException;
import ch.dorlevan.nxdroid.core.b.NetworkStats2;
import ch.dorlevan.nxdroid.core.model.TriggerType;
import ch.dorlevan.nxdroid.core.model.ServiceState2;
import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.nxdroid.core.model.License2;
import ch.dorlevan.nxdroid.core.model.SimState;
import ch.dorlevan.nxdroid.core.model.TriggerType;
import ch.dorlevan.nxdroid.core.persistence.cache.LogPacketStore;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.Config;
import ch.dorlevan.nxdroid.core.persistence.entities.Job;
import ch.dorlevan.nxdroid.core.persistence.entities.LogPacket;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;
import ch.dorlevan.nxdroid.core.service.collectors.LogSanitizer;
import ch.dorlevan.nxdroid.core.subscribers.JobListSubscriber;
import ch.dorlevan.nxdroid.core.util.WakeLockManager;
import ch.dorlevan.nxdroid.core.util.BackgroundProcessKiller;
import ch.dorlevan.nxdroid.core.util.BackgroundProcessKiller.KillerTask;
import ch.dorlevan.nxdroid.core.util.RootChecker;
import ch.dorlevan.nxdroid.core.util.StringTable;
import ch.dorlevan.nxdroid.core.util.monitors.MemInfoMonitor;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses supply onTick, and the inherited service fields (core, jobRunning, serverCommRetry,
 * downloadingConfig and the like) carry the state that this class reads and writes from both tick
 * and the synchronized control methods.
 */
public abstract class CoreServiceLogic extends NxService {

    /**
     * The "nx-core"
     */
    private BaseCoreService agents = NxCore.getInstance().coreTasks;

    /**
     * SWITCH On/Off Tick
     */
    protected boolean alwaysOn = false;
    /**
     * Copied from NxCore.passiveMode at the start of every tick, so it only changes between ticks.
     */
    protected boolean sampling = false;
    /**
     * Together with toggleState this forms an edge detector: toggleState records that the previous
     * tick was already in the off state, so toggleOn is true for a single tick after both modes
     * turn off.
     */
    private boolean toggleOn = false;
    private boolean toggleState = false;
    /**
     * Refreshed from SettingsStore.isGpsAllowed in initializeDevice and on every tick, then passed
     * to the location tracker.
     */
    protected boolean gpsEnabled = false;

    /**
     * ROAMING
     */
    private boolean roamingHandled = false;

    /**
     * OTHER
     */
    private boolean forceLog = false;
    /**
     * Wall-clock millis of the last unregistered-client check; that check runs at most once every
     * 300000 ms (5 minutes), and the starting value 0 lets the first idle tick run it.
     */
    public long lastRegistrationCheck = 0;
    /**
     * Wall-clock millis of the last periodic log write; the starting value 0 makes the first tick
     * that reaches the write step write at once.
     */
    private long lastKpiLog = 0;
    /**
     * A value of -1 means no forced write is pending; a FlushException sets it to 2, and each tick
     * that reaches the write step counts it down, so the forced write happens when it hits 0.
     */
    private int retryCount = -1;
    /**
     * Snapshot of NxCore.roamingMode taken at each tick; it is passed to the collector and the
     * scheduler and kept in lastRoaming for the next tick.
     */
    private boolean roaming;

    /**
     * ZIP DELETER
     */
    private long lastDailyJob = 0;

    /**
     * Sum of the elapsed seconds of all ticks
     */
    private long accumulatedTicks = 0;

    /**
     * SystemClock.elapsedRealtime() / 1000 of the last tick
     */
    public long zeroTimestamp = -1;

    /**
     * SystemClock.elapsedRealtime() / 1000
     * Reference point for the previous Tick
     */
    public long previousTick = 0;

    /**
     * Base timestamp for the ZMD Log timeline
     */
    public long zeroWallTime = System.currentTimeMillis();

    /**
     * The flag is read under the same lock later in tick, where it starts server communication
     * once no tasks or jobs are active; tick calls this while already holding the lock, which is
     * fine because Java monitors are reentrant.
     */
    private synchronized void requestConfigReload() {
        serverCommRetry = true;
    }

    /**
     * Removes the listener added in the constructor; after this, changes to the job list no longer
     * reschedule the wakeup alarm.
     */
    public final void stopTickHandler() {
        core.subscribers.jobListSubscriber.removeListener(tickHandler);
    }

    /**
     * Only the timeline base values move; zeroTimestamp is left alone, so the next tick's delta is
     * still measured from the last tick.
     */
    public final void resetTickClock(long appStartupTime) {
        previousTick = zeroTimestamp;
        zeroWallTime = appStartupTime;
    }

    /**
     * Called on every tick
     *
     * @param stateChanged true if the always-on or the passive mode is active
     */
    public abstract void onTick(long elapsedSeconds, boolean stateChanged);

    /**
     * Requests the device registration
     */
    public final synchronized void scheduleRegistration(Client c) {
        // The retry flag makes a later idle tick call startServerComm even if the config cache
        // step below is skipped.
        serverCommRetry = true;

        // If the device is processing the current retrieved configuration -> config reload request
        if (downloadingConfig) serverCommRequested = true;
        else {
            // The client is only dereferenced on this branch, so c must be non-null whenever no
            // configuration download is in progress.
            core.persistence.configCache.setReloadStaticConfig(c.getInstallId(), true);
            core.persistence.configCache.save();
        }

    }

    /**
     * @param stopRequested This will be true if the stop command has been sent to the core service
     */
    public final void tick(boolean stopRequested) {

        // Get the seconds elapsed since Android system uptime clock
        long elapsedTicks = SystemClock.elapsedRealtime() / 1000;

        // This check is done on ZMD Core start
        if (zeroTimestamp == -1) {
            // The -1 sentinel marks the first tick; both references are seeded with the current
            // time, so this first tick sees a delta of 0 and still runs, because accumulatedTicks
            // is still 0.
            zeroTimestamp = elapsedTicks;
            previousTick = elapsedTicks;
            zeroWallTime = System.currentTimeMillis();

            core.appContext.logger.log(Strings.format(
                    "[ Event ] ZeroTimestamp set to: %s (elapsedTime: %d)",
                    Dates.formatMillis(zeroWallTime), elapsedTicks));
        }
        // Whole seconds since the previous tick's reading, for example a previous reading of 1000
        // and a current reading of 1030 give a delta of 30.
        long delta = elapsedTicks - zeroTimestamp;

        // When stopping, the last second is left out
        long correctedDelta = 0;
        // On a normal tick this stays 0; on a stop tick with delta 30 it becomes 29, and a stop
        // tick with delta 0 or 1 also leaves it at 0.
        if (stopRequested && delta > 1) correctedDelta = (delta - 1);

        // A negative delta is clamped to 0
        if (delta < 0) {
            core.appContext.logger.log("Warning: ServiceLogic Tick NEGATIVE delay "
                    + delta + " seconds");
            // Clamping keeps accumulatedTicks from shrinking, and it keeps negative seconds out of
            // every consumer below.
            delta = 0;
        }

        // After the first non-zero tick this sum stays positive, so any later zero-delta tick
        // returns early without doing anything.
        accumulatedTicks += delta;

        // Save the current point in time
        zeroTimestamp = elapsedTicks;

        // NOTE: In some circumstances is possible to have delta 0, skip ticking
        if (accumulatedTicks > 0 && delta == 0) return;
        else if (delta > 60) {
            // A long gap is only logged; the whole delta is still passed on to every consumer
            // below.
            core.appContext.logger.log("Warning: ServiceLogic Tick delay " + delta
                    + " seconds");
        }

        // This named event block is closed at the very end of tick, after the outer catch, so it
        // wraps everything that follows.
        core.cacheManager.beginEvent("CoreTickBlock");

        core.cacheManager.beginEvent("obtain_kpis");

        // System KPIs are refreshed before the mode flags are read and before onTick runs.
        core.services.bundle.systemKpisTask.obtain();

        // ---------------- SWITCH ON-OFF FOR THE TICK -------------------
        this.alwaysOn = NxCore.coreActive;
        // The static flags are read once here, so every later decision in this tick sees the same
        // values even if NxCore changes them meanwhile.
        this.sampling = NxCore.passiveMode;
        this.roaming = NxCore.roamingMode;

        // SWITCH
        gpsEnabled = SettingsStore.isGpsAllowed();

        // This flag goes to onTick, the collector, logKpis and the write cadence; it is true when
        // either the always-on mode or the passive mode is set.
        boolean modeActive = this.alwaysOn || this.sampling;

        // toggleOn is only true on the first tick after both modes went off
        if (modeActive) {
            // Trace for ticks with modes on, off, off: the first clears both flags; the second
            // finds toggleState false, so toggleOn becomes true; the third finds toggleState true,
            // so toggleOn becomes false.
            this.toggleOn = false;
            this.toggleState = false;
        } else {
            if (!this.toggleState) this.toggleOn = true;
            else this.toggleOn = false;

            this.toggleState = true;
        }

        // ---------------- SWITCH ON-OFF FOR THE TICK -------------------

        try {
            // A failing subclass hook is only logged, and even a failure of the logger is
            // swallowed, so the rest of the tick still runs.
            onTick(delta, modeActive);
        } catch (Exception e) {
            try {
                core.appContext.logger.log(e);
            } catch (Exception ex) {
            }
        }

        // Closed after onTick, so this event block covers both the KPI refresh and the subclass
        // hook.
        core.cacheManager.endEvent("obtain_kpis");

        try {
            core.cacheManager.beginEvent("cache.tick");

            // Passes the raw delta, the stop-corrected delta (0 unless stopping) and the passive
            // flag of this tick.
            core.bufferStore.recordSample(delta, correctedDelta, sampling);

            core.cacheManager.endEvent("cache.tick");


            core.cacheManager.beginEvent("saveLog");

            // Local copies freeze this tick's toggle and roaming values for the labelled block
            // below.
            boolean switchMode = toggleOn;
            boolean inRoaming = roaming;

            // A break out of this labelled block skips the periodic file write and resumes at the
            // saveLog event close.
            saveLog:
            {
                try {

                    // The name and the flag record which event block is open at a given moment, so
                    // the finally clause can close it if a call in between throws.
                    String searchingForName = "";
                    boolean makeLogTmp = false;
                    // forceLog is cleared only after logKpis returns, so if an earlier step
                    // throws, the forced log carries over to the next tick.
                    if (stopRequested)
                        forceLog = true;

                    try {

                        // Client setup only runs when the current bucket has a network id and the
                        // client is not ready yet; it then prepares the log writer and loads the
                        // jobs of the current client.
                        if (core.bufferStore.currentBucket.networkId != null) {
                            if (!NxCore.clientReady) {
                                core.ensureClient();
                                this.agents.logWriter.prepareFlush();
                                core.dataStore.scheduler.loadJobs(
                                        core.persistence.clientRegistry.getCurrentClient());
                            }
                        }
                        // ---------- Process exported data ----------
                        try {
                            // Each exporter step has its own catch, so a failure in one does not
                            // stop the next.
                            core.dataStore.collector.onTick(delta, inRoaming, modeActive);
                        } catch (Exception ex) {
                            try {
                                core.appContext.logger.log(ex);
                            } catch (Exception e) {
                            }
                        }
                        // ---------- Process exported data ----------

                        // ---------- Process exported metrics ----------
                        try {
                            // The session end recorder gets the same clamped delta as the other
                            // consumers.
                            core.coreTasks.sessionEndRecorder.addElapsedSecs(
                                    delta);
                        } catch (Exception ex) {
                            try {
                                core.appContext.logger.log(ex);
                            } catch (Exception e) {
                            }
                        }
                        // ---------- Process exported metrics ----------

                        // ROAMING: handled instead of the KPI logging and the log file write
                        if (!SettingsStore.isGpsAllowed()) {

                            // This branch is taken whenever SettingsStore reports that GPS is not
                            // allowed; it clears a pending traffic flag, keeps traffic recording
                            // running and then leaves the labelled block.
                            if ((agents.recorder.trafficPending.get())) {
                                agents.recorder.trafficPending.set(false);
                            }

                            if (!roamingHandled) {
                                // roamingHandled makes startTraffic run once for each stretch of
                                // ticks on this branch, and the else branch calls stopTraffic once
                                // when leaving it.
                                this.agents.recorder.startTraffic();
                                roamingHandled = true;
                            }

                            boolean isCurrentRoaming = core.eventServices.connectivityMonitor.telephonyManager.isNetworkRoaming();
                            // When getRoaming returns null the comparison below is skipped, and
                            // only setRoaming records the current state.
                            Boolean justEnteredInRoaming = agents.recorder.getRoaming();

                            // The Boolean is unboxed for the comparison; for example, a stored
                            // false and a current true log the switch and flush the process
                            // traffic.
                            if (justEnteredInRoaming != null
                                    && !(justEnteredInRoaming == isCurrentRoaming)) {
                                core.appContext.logger.log(Strings.format(
                                        "SWITCH Roaming state: %s -> %s",
                                        String.valueOf(justEnteredInRoaming),
                                        String.valueOf(isCurrentRoaming)));

                                searchingForName = "processTraffic";
                                makeLogTmp = true;
                                core.cacheManager.beginEvent("processTraffic");
                                this.agents.recorder.flushProcessTraffic();
                                core.cacheManager.endEvent("processTraffic");
                                searchingForName = "";
                                makeLogTmp = false;
                            }
                            this.agents.recorder.setRoaming(isCurrentRoaming);
                            // Leaving here skips logKpis, the screen on and off logs, the recorder
                            // flush and the periodic file write for this tick.
                            break saveLog;

                        } else {
                            if (roamingHandled) {
                                roamingHandled = false;
                                this.agents.recorder.stopTraffic();
                            }
                        }
                        // ROAMING

                        // ---------- RUNTIME AGENTS ----------
                        // ---------- LOG MAINTAINANCE ----------
                        searchingForName = "saveLog.logKpis";
                        makeLogTmp = true;
                        core.cacheManager.beginEvent("saveLog.logKpis");

                        // zeroTimestamp already holds this tick's uptime seconds at this point.
                        this.agents.recorder.logKpis(delta, modeActive, forceLog, zeroTimestamp);

                        core.cacheManager.endEvent("saveLog.logKpis");

                        searchingForName = "";
                        makeLogTmp = false;

                        forceLog = false;

                        // toggleOn can only be true when both modes are off, so sampling is
                        // already false here and this runs exactly on the toggle tick.
                        if (switchMode && !sampling) {
                            this.agents.recorder.logScreenOff(delta); // OFF
                        }
                        // The screen-on log is written when both modes are off, there is no
                        // roaming now, and there was roaming on the last tick that reached this
                        // line.
                        if (!modeActive && !inRoaming && this.lastRoaming) {
                            this.agents.recorder.logScreenOn(sampling); // ON
                        }
                        // lastRoaming is updated only on this path, so ticks that leave through
                        // the break or an exception keep the older value.
                        lastRoaming = inRoaming;

                        searchingForName = "logEvents";
                        makeLogTmp = true;
                        core.cacheManager.beginEvent("logEvents");

                        // makeLogTmp is cleared after this event block closes but searchingForName
                        // is not, which does not matter because finally checks only the flag.
                        this.agents.recorder.flush(false, false);

                        core.cacheManager.endEvent("logEvents");
                        makeLogTmp = false;

                    } catch (FlushException ex) {
                        core.appContext.logger.log(ex.getMessage());
                        retryCount = 2;
                    } catch (IllegalStateException ex) {
                        // An IllegalStateException is only logged; the block goes on to the
                        // periodic write step.
                        core.appContext.logger.log(ex.getMessage());
                    } finally {
                        // Close the profiling block left open by an exception
                        if (makeLogTmp) {
                            core.cacheManager.endEvent(searchingForName);
                        }
                    }
                    // ---------- RUNTIME AGENTS ----------

                } catch (Exception e) {
                    try {
                        core.appContext.logger.log(e);
                    } catch (Exception ex) {
                    }
                    break saveLog;
                }

                // ---------- Write on Log file only every 5 minutes (40 minutes when idle) ----------
                try {

                    // The counter goes down at most once per tick and stops at -1; 0 only lasts
                    // for the tick that forces the write.
                    if (retryCount >= 0) retryCount--;
                    long nowMillis = System.currentTimeMillis();

                    boolean writeOnFile = false;
                    // A write is forced by an expired retry or the toggle tick; otherwise the
                    // interval is 300000 ms (5 minutes) when a mode is active and 2400000 ms (40
                    // minutes) when idle.
                    if (retryCount == 0 || switchMode)
                        writeOnFile = true;
                    else if (modeActive) {
                        writeOnFile = (lastKpiLog + (60000 * 5) < nowMillis); // 5 minutes
                    } else {
                        writeOnFile = (lastKpiLog + (60000 * 40) < nowMillis); // 40 minutes
                    }

                    if (writeOnFile) {
                        // The timestamp is set before flushing, so a flush that throws still waits
                        // a full interval unless a retry forces the next write.
                        lastKpiLog = nowMillis;
                        this.agents.recorder.flushProcessTraffic();

                        this.agents.flush();

                        // After each write, the current uptime millis are stored in the settings.
                        SettingsStore.setStartRealClock(Long.valueOf(SystemClock.elapsedRealtime()),
                                core.context);
                    }
                } catch (Exception e) {
                    try {
                        core.appContext.logger.log(e);
                    } catch (Exception ex) {
                    }
                }
                // ---------- Write on Log file only every 5 minutes (40 minutes when idle) ----------
            }

            // This is reached both on normal completion and after any break from the labelled
            // block.
            core.cacheManager.endEvent("saveLog");

            // The delta and the collector's elapsed seconds are narrowed to int for the executor,
            // along with the current network type.
            core.services.jobExecutor.onTick((int) delta,
                    (int) core.dataStore.collector.secsElapsed.get(),
                    core.eventServices.connectivityMonitor.getNetworkType());

            // The device stats step only runs when that agent exists, is running and a stable
            // bucket has been captured.
            if (core.services.deviceStats != null) {
                core.cacheManager.beginEvent("deviceStatsAgent.tick");

                DeviceStatsAgent statsAgent = core.services.deviceStats;
                NetworkStats2.Bucket snapshot = core.bufferStore.stableBucket;
                boolean passive = this.sampling;
                if (snapshot != null && statsAgent.running.get()) {
                    // Sample time rounded down to the second
                    long second = System.currentTimeMillis() / 1000L * 1000L;
                    // Because && binds tighter than ||, this reads as (IN_SERVICE and SIM Ready)
                    // or EMERGENCY_ONLY; the last upsert argument is 0 when in service and 1
                    // otherwise.
                    boolean inService = snapshot.stable.version == ServiceState2.IN_SERVICE
                            && snapshot.stable.bucketType == SimState.Ready
                            || snapshot.stable.version == ServiceState2.EMERGENCY_ONLY;
                    statsAgent.core.cacheManager.beginEvent("SampleSecond");
                    // The 2G, 3G and LTE signal values are only stored in passive mode; otherwise
                    // they are null.
                    statsAgent.core.persistence.statsDigester.upsertSecondsStats(second, delta,
                            snapshot.cpuLoad,
                            statsAgent.core.eventServices.batteryMonitor.getBatteryLevel(),
                            passive ? snapshot.signal2gDbm : null,
                            passive ? snapshot.signal3gDbm : null,
                            passive ? snapshot.lteRsrp : null,
                            inService ? 0 : 1);
                    statsAgent.core.cacheManager.endEvent("SampleSecond");
                }

                core.cacheManager.endEvent("deviceStatsAgent.tick");
            }

            // This uses the same monitor as the synchronized methods, so flags such as
            // serverCommRetry, jobRunning and passiveSessionActive are read and written under a
            // single lock.
            synchronized (this) {

                // Check the active tasks for the first time
                boolean activeTasks = logActiveTasks();

                // This branch handles an executor that is neither idle nor running, which means a
                // job that has finished; it releases location, network and wake locks, starts
                // upload and then resets the executor.
                if (!core.services.jobExecutor.isIdle() && !core.services.jobExecutor.isRunning()) {

                    core.services.locationTracker.stopIfNotNeeded(JobTrigger.Unknown);

                    useNetworkForced();

                    jobRunning = false;

                    WakeLockManager.reset();

                    core.appContext.logger.log("NxService: executorAgent ended");

                    // Upload is allowed by default; only a Job found for the current job id and
                    // client can turn it off.
                    boolean isPermitted = true;

                    Integer jobId = currentJobId;
                    Client jobClient = core.persistence.clientRegistry.getCurrentClient();

                    if (jobId != null && jobClient != null) {
                        Job job = core.persistence.jobStore.findJob(jobClient.getInstallId(),
                                jobId);
                        if (job != null) {
                            isPermitted = job.getPermissionToUpload();
                        }
                    }

                    // Data transfer is turned off while the network is roaming, even if the
                    // connectivity monitor allows it.
                    if (isPermitted) {
                        // Check if we are allowed to start data transfer
                        boolean dataAllowed = core.eventServices.connectivityMonitor.isDataAllowed();
                        // No data transfer while the network is in roaming
                        if (dataAllowed && core.eventServices.connectivityMonitor.telephonyManager.isNetworkRoaming()) {
                            dataAllowed = false;
                        }

                        Session s = null;

                        // A disk I/O error is logged and leaves s null, so no trigger is set but
                        // server communication still starts.
                        try {
                            Client client = core.persistence.clientRegistry.getCurrentClient();
                            s = core.persistence.sessionManager.findWaitingSession(client);

                        } catch (SQLiteDiskIOException ex) {
                            core.appContext.logger.log(ex);
                        }

                        // Only the Onebutton, Scheduled and Manual job triggers are copied to the
                        // session's part trigger; any other trigger leaves it unchanged.
                        if (s != null) {
                            if (s.getSessionTrigger() == JobTrigger.Onebutton) {

                                core.persistence.sessionManager.setPartTrigger(s, TriggerType.OneButton);

                            } else if (s.getSessionTrigger() == JobTrigger.Scheduled) {

                                core.persistence.sessionManager.setPartTrigger(s, TriggerType.Scheduled);

                            } else if (s.getSessionTrigger() == JobTrigger.Manual) {

                                core.persistence.sessionManager.setPartTrigger(s, TriggerType.Manual);
                            }
                        }

                        startServerComm(networkAvailableCallback, dataAllowed);

                    }

                    // The active task state is read again after the job cleanup, so the checks
                    // below see the current state.
                    activeTasks = logActiveTasks();

                    core.services.jobExecutor.reset();

                } else if (core.services.jobExecutor.isCancelling()) {
                    jobRunning = false;

                    activeTasks = logActiveTasks();
                    NxCore.updateActiveState();

                }


                // A single Date is used for the due-job check and for the six-hourly cleanup test
                // later in this tick.
                Date date = new Date();

                // Request to start serverComm, this should happen while there are no jobs running
                if (!activeTasks && !jobRunning && serverCommRetry) {

                    core.appContext.logger.log("NeedReloadConfig flag");
                    // serverCommRetry is set by requestConfigReload, scheduleRegistration and
                    // forceReload; the call here passes no callback and does not allow data
                    // transfer.
                    startServerComm(null, false);
                }

                // Check the next execution date
                if (!jobRunning && SettingsStore.isTriggersEnabled()) {
                    // Due jobs run only when no job is running and triggers are enabled, and the
                    // roaming snapshot of this tick is passed along.
                    core.dataStore.scheduler.executeDueJobs(date, activeTasks, roaming);
                }

                // ----- services for gps activation ------
                core.cacheManager.beginEvent("gpsPassiveBehaviour");

                try {

                    // The location tracker errors are isolated so that the idle work below still
                    // runs.
                    core.services.locationTracker.onTimeElapsed(delta, alwaysOn, sampling, this.gpsEnabled,
                            jobRunning);

                } catch (Exception e) {
                    try {
                        core.appContext.logger.log(e);

                    } catch (Exception ex) {
                    }
                }

                core.cacheManager.endEvent("gpsPassiveBehaviour");
                // ----- services for gps activation ------

                // Check the active tasks again after the code above and start ServerComm
                if (!activeTasks && !jobRunning && !logWriterRunning && !zipDeleterRunning && !passiveSessionActive) {

                    try {

                        // -------- Post-Tick free window --------
                        core.cacheManager.beginEvent("postTickFreeWindow");

                        boolean dataTransferAllowed;
                        long currentMillisThreshold = System.currentTimeMillis();
                        dataTransferAllowed = core.eventServices.connectivityMonitor.isDataAllowed();
                        boolean networkAvailable = core.eventServices.connectivityMonitor.isConnected();

                        // -------- Configuration - retry on network data --------
                        if (SettingsStore.isTriggersEnabled() && dataTransferAllowed
                                && this.shouldRefreshConfig()) {

                            Client client = core.persistence.clientRegistry.getCurrentClient();
                            if (client != null) {
                                // The reload is only requested when a current client exists.
                                requestConfigReload();
                            }
                        }

                        // -------- Catching unregistered clients --------
                        if (this.lastRegistrationCheck + 5 * 60000 < currentMillisThreshold) {

                            this.lastRegistrationCheck = currentMillisThreshold;

                            if (dataTransferAllowed) {

                                if (this.shouldRefreshConfig()) {

                                    Client c = core.persistence.clientRegistry.getCurrentClient();

                                    if (c != null) {

                                        Config cc = core.persistence.configCache.getConfig(
                                                c.getInstallId());

                                        // No reload only for registered devices that are unlicensed
                                        // or allowed to run passive sessions
                                        boolean configRefreshNeeded = !(c.getStatus() == Client.Status.Registered
                                                && (!cc.getHaveLicense().booleanValue()
                                                || cc.getPassiveSessionsAllowed().booleanValue()));

                                        if (configRefreshNeeded) {
                                            requestConfigReload();
                                        }
                                    }
                                }

                            } else {
                                // This branch runs whenever isDataAllowed is false.
                                core.appContext.logger.log(
                                        "The check for unregistered clients is not allowed "
                                                + "because the network is in roaming");
                            }

                            // The send timestamp moves only when data is allowed, but the waiting
                            // session is set to Scheduled and server communication starts in
                            // either case.
                            if (agents.recorder.feedbackPending.get()) {
                                if (dataTransferAllowed) {
                                    this.lastPacketSentMillis = currentMillisThreshold;
                                    SettingsStore.setLastSendLogCheck(this.lastPacketSentMillis);
                                }
                                Client c = core.persistence.clientRegistry.getCurrentClient();
                                Session s = core.persistence.sessionManager.findWaitingSession(c);
                                core.persistence.sessionManager.setPartTrigger(s, TriggerType.Scheduled);
                                startServerComm(networkAvailableCallback, dataTransferAllowed);
                            }

                        }

                        // -------- Post-Tick Retry flow --------
                        int retryStep = SettingsStore.getPassiveSendLogRetrySecondsArrayIndex();
                        // The retry delay comes from the stored index; for example, if that entry
                        // were 60, a retry would be due 60000 ms after the last send check.
                        long millis = this.lastPacketSentMillis + (Constants.retryIntervalsSeconds[retryStep] * 1000);

                        if (millis < currentMillisThreshold) {

                            // The timestamp is reset before counting, so the next retry check
                            // waits for a full interval whatever the result.
                            this.lastPacketSentMillis = currentMillisThreshold;

                            SettingsStore.setLastSendLogCheck(this.lastPacketSentMillis);

                            int logSize;

                            // Count the pending QoE packets of this client
                            LogPacketStore lps = core.persistence.logPacketStore;
                            License2 license = License2.QoE;
                            Client tmp = lps.core.persistence.clientRegistry.getCurrentClient();
                            if (tmp != null) {
                                // LogPacket keeps its column keys private, so status and install
                                // id are compared on the loaded packets.
                                final String installId = tmp.getInstallId();
                                List<LogPacket> list = lps.core.persistenceStore.logPackets.findAll();
                                logSize = 0;
                                // A packet counts only if its status is ONE, its install id
                                // matches the current client and its license is QoE.
                                for (LogPacket pending : list) {
                                    if (pending.getStatus() == LogPacket.PacketStatus.ONE
                                            && installId != null && installId.equals(pending.getInstallId())
                                            && pending.getLicense() == license) {
                                        logSize++;
                                    }
                                }
                            } else {
                                logSize = 0;
                            }

                            if (logSize > 0) {

                                // The index moves one step per retry and stays on the last entry
                                // once it gets there, so the delays grow until they reach the last
                                // value.
                                if ((retryStep + 1) < Constants.retryIntervalsSeconds.length) {
                                    SettingsStore.setPassiveSendLogRetrySecondsArrayIndex(retryStep + 1);
                                }

                                if (networkAvailable) {
                                    if (dataTransferAllowed) {
                                        // Retry flow
                                        if (this.shouldRefreshConfig()) {

                                            // A pending config refresh takes precedence, so server
                                            // communication runs first; otherwise only the logs
                                            // are sent.
                                            startServerComm(this.networkAvailableCallback, false);

                                        } else startSendingLog();
                                    } else {
                                        core.appContext.logger
                                                .log("NxService: Data transfer not allowed");
                                    }
                                } else {
                                    // The logged delay reads the index again after it was advanced
                                    // above, so it shows the next wait.
                                    core.appContext.logger
                                            .log("NxService: No network, trying again in "
                                                    + Constants.retryIntervalsSeconds[SettingsStore.getPassiveSendLogRetrySecondsArrayIndex()] + " seconds");

                                    // Update the value with current time
                                    SettingsStore.setLastSendLogCheck(this.lastPacketSentMillis);

                                }
                            }
                        }

                        // The event block is closed on both the normal path and the exception
                        // path.
                        core.cacheManager.endEvent("postTickFreeWindow");
                        // -------- Post-Tick free window --------
                    } catch (Exception e) {
                        try {
                            core.appContext.logger.log(e);
                        } catch (Exception ex) {
                        }
                        core.cacheManager.endEvent("postTickFreeWindow");
                    }
                }

                // 1000 * 60 * 60 * 6 is 21600000 ms (6 hours); with lastDailyJob at 0, the first
                // fully idle tick starts the zip deleter.
                if (!activeTasks && !jobRunning && !logWriterRunning && !zipDeleterRunning && !passiveSessionActive && this.lastDailyJob + (1000 * 60 * 60 * 6) < date.getTime()) {
                    this.lastDailyJob = date.getTime();
                    startZipDeleterAgent();
                }

                // The alarm is rearmed only when the log writer is idle and releasing the CPU wake
                // lock reports success.
                if (!logWriterRunning && WakeLockManager.releaseCpuWakeLock("Core tick")) {
                    scheduleNextExecution(true);
                }

            }

        } catch (Exception ex) {
            // A failure anywhere in the post-sample work is logged, and the tick still closes its
            // outer event block.
            try {
                core.appContext.logger.log(ex);
            } catch (Exception e) {
            }
        }

        core.cacheManager.endEvent("CoreTickBlock");

    }

    public final void initializeDevice() {

        // Kill running processes at the startup
        BackgroundProcessKiller b = new BackgroundProcessKiller();
        // The killer task runs on its own thread, and initialization does not wait for it.
        b.core.appContext.logger.log("killPreviousLogcatProcess");
        new Thread(new KillerTask(b)).start();

        this.gpsEnabled = SettingsStore.isGpsAllowed();
        // Starting true when GPS is disallowed means the first tick on the GPS-disallowed branch
        // does not call startTraffic.
        roamingHandled = (this.gpsEnabled ? false : true);
        LogSanitizer logSanitizer = core.services.bundle.logSanitizer;

        try {
            // The root check runs only on the sanitizer's first run, and only for the NxDroidPlus
            // edition or when UseSuperUserWhenNeeded is set.
            if (logSanitizer.firstRun) {
                if (NxCore.mode == NxEdition.NxDroidPlus || NxConfig.UseSuperUserWhenNeeded) {
                    logSanitizer.core.bufferStore.setRootAvailable(RootChecker.isRootAvailable());
                }
                logSanitizer.firstRun = false;
            }
            // Newlines are stripped from the build strings before they are stored.
            logSanitizer.core.bufferStore.setManufacturer(LogSanitizer.stripNewlines(Build.MANUFACTURER));
            logSanitizer.core.bufferStore.setModel(LogSanitizer.stripNewlines(Build.MODEL));
            logSanitizer.core.bufferStore
                    .setDevice(LogSanitizer.stripNewlines(Build.DEVICE + "(" + Build.BRAND + ")"));

            // refresh is called before memTotal is read.
            MemInfoMonitor mem = new MemInfoMonitor();
            mem.refresh();
            logSanitizer.core.bufferStore.setMemTotal(mem.memTotal);

            try {
                // The Build method name comes from the string table and is called by reflection as
                // a static method; a missing method is ignored, an invocation failure is logged,
                // and only String results are stored.
                String sid = StringTable.lookup("getSignalRs");
                Method get = Build.class.getMethod(sid);
                try {
                    Object returnValue = get.invoke(null);
                    if (returnValue instanceof String) {
                        logSanitizer.core.bufferStore.setSignalInfo(LogSanitizer
                                .stripNewlines((String) returnValue));
                    }
                } catch (Exception e) {
                    logSanitizer.core.appContext.logger.log(e);
                }
            } catch (NoSuchMethodException e) {
                // Ignore
            }

        } catch (Exception ex) {
            try {
                logSanitizer.core.appContext.logger.log(ex);
            } catch (Exception exx) {
            }
        }

        // The KPI, SIM, signal and polling steps run after the device fields are filled, outside
        // the try, so a failure above does not skip them.
        core.services.bundle.systemKpisTask.obtain();
        core.services.bundle.phoneMonitor.onSimChanged();
        core.services.bundle.phoneMonitor.startSignalListener();
        core.services.bundle.phoneMonitor.startPeriodicPolling();

        // Start core KPI cache
        core.bufferStore.recordSample(1, 0, NxCore.passiveMode);

        // Initialize with the stored time of the last sent packet
        this.lastPacketSentMillis = SettingsStore.getLastSendLogCheck();

    }


    /**
     * This flag keeps tick's free window and zip deleter from running; needRetryFlow reads it
     * back.
     */
    public final synchronized void startRetryFlow(boolean passiveSessionActive) {

        this.passiveSessionActive = passiveSessionActive;
    }

    /**
     * Only stores the flag; isSuspended returns it and the zip deleter check in tick reads it.
     */
    public final synchronized void suspend(boolean zipDeleterPending) {
        this.zipDeleterPending = zipDeleterPending;
    }

    /**
     * Reports jobRunning under the shared lock.
     */
    public final synchronized boolean isActive() {
        return jobRunning;
    }

    /**
     * Works out the earliest future wakeup from the scheduler and, when asked, from the registered
     * client's next day start, then arms a single broadcast alarm; if no future time is found,
     * nothing is armed.
     */
    @SuppressLint("NewApi")
    public final synchronized void scheduleNextExecution(boolean executeJob) {

        // exact becomes true only when the scheduler returns a real time, and on Android 6 and
        // later it chooses the alarm-clock API.
        boolean exact = false;
        long earliestNextExecution = Long.MAX_VALUE;

        if (SettingsStore.isTriggersEnabled()) {
            // Get the earliest next execution from the DataStore
            Date now = new Date();
            long nextExecution = core.dataStore.scheduler
                    .nextExecutionTime(now);

            earliestNextExecution = Math.min(earliestNextExecution, nextExecution);

            if (nextExecution != Long.MAX_VALUE) {
                exact = true;
            }
        }

        // The next day start from the session manager can move the wakeup earlier only for a
        // Registered client.
        if (executeJob) {
            Client c = core.persistence.clientRegistry.getCurrentClient();

            if (c != null && c.getStatus() == Client.Status.Registered) {
                long nextRegistrationAttempt = core.persistence.sessionManager.nextDayStart(c);
                earliestNextExecution = Math.min(earliestNextExecution, nextRegistrationAttempt);
            }
        }

        // Times that are not in the future are not scheduled, so a next execution time that has
        // already passed only logs "No scheduled time".
        if (earliestNextExecution < Long.MAX_VALUE && earliestNextExecution > System.currentTimeMillis()) {
            // The wakeup is delivered to the BroadcastReceiver declared in the manifest
            Intent intent;

            try {
                // The receiver class name comes from the NxBroadcastReceiver meta-data in the
                // manifest; if the package or the class cannot be found, the method logs and
                // returns without arming an alarm.
                String receiver = core.context.getPackageManager()
                        .getApplicationInfo(core.context.getPackageName(),
                                PackageManager.GET_META_DATA).metaData.getString("NxBroadcastReceiver");
                intent = new Intent(core.context, Class.forName(receiver));
            } catch (PackageManager.NameNotFoundException e) {
                core.appContext.logger.log("Error: NxBroadcastReceiver is not defined in manifest");
                return;
            } catch (ClassNotFoundException e) {
                core.appContext.logger.log(e);
                return;
            }

            AlarmManager am = (AlarmManager) core.context.getSystemService(Context.ALARM_SERVICE);
            // Request code 0 with FLAG_UPDATE_CURRENT gives an equal PendingIntent on each call,
            // so AlarmManager replaces the earlier alarm instead of adding a second one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(core.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // API levels below 19 use set, 19 to 22 use setExact, and 23 and later use either an
            // alarm clock or setExactAndAllowWhileIdle.
            if (Build.VERSION.SDK_INT < 19) {
                am.set(AlarmManager.RTC_WAKEUP, earliestNextExecution, pendingIntent);
            } else if (Build.VERSION.SDK_INT < 23) {
                am.setExact(AlarmManager.RTC_WAKEUP, earliestNextExecution, pendingIntent);
            } else {
                // Android 6+
                if (exact) {
                    PendingIntent launcherIntent = null;
                    try {
                        Intent i = core.context.getPackageManager().getLaunchIntentForPackage(core.context.getPackageName());
                        // The launcher activity is the alarm clock's show intent; any failure
                        // leaves it null, and the broadcast intent is used in its place.
                        launcherIntent = PendingIntent.getActivity(core.context, 0, i, 0);
                    } catch (Exception e) {
                    }

                    launcherIntent = (launcherIntent != null ? launcherIntent : pendingIntent);

                    am.setAlarmClock(new AlarmManager.AlarmClockInfo(earliestNextExecution, launcherIntent), pendingIntent);
                    core.appContext.logger.log("Android 6+ and triggers detected: Using clock alarm");
                } else {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, earliestNextExecution, pendingIntent);
                }
            }

            // dateFormat is only used inside this synchronized method.
            core.appContext.logger
                    .log("Scheduled next execution at: " + this.dateFormat.format(new Date(earliestNextExecution)));

        } else
            core.appContext.logger.log("No scheduled time");

    }

    /**
     * Returns the passive session flag set by startRetryFlow.
     */
    public final synchronized boolean needRetryFlow() {
        return passiveSessionActive;
    }

    public final synchronized boolean isSuspended() {
        return zipDeleterPending;
    }

    /**
     * Reports whether a configuration download is in progress.
     */
    public final synchronized boolean isLoaded() {
        return downloadingConfig;
    }

    /**
     * This works like scheduleRegistration but uses the current client; when there is no client
     * the reload mark is skipped, but the cache is still saved.
     */
    public final synchronized void forceReload() {
        this.serverCommRetry = true;
        if (downloadingConfig) this.serverCommRequested = true;
        else {

            // Immediate set the needs registration flag
            Client c = core.persistence.clientRegistry.getCurrentClient();
            if (c != null) {
                core.persistence.configCache.setReloadStaticConfig(c.getInstallId(), true);
            }

            // saveAll to be sure of DB state
            core.persistence.configCache.save();
        }
    }

    /**
     * Seeded from SettingsStore in initializeDevice and written back there each time tick changes
     * it, so the retry timing persists across restarts.
     */
    private long lastPacketSentMillis;
    SimpleDateFormat dateFormat = DateFormats.createFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Created and registered in the constructor; stopTickHandler unregisters it.
     */
    private TickHandler tickHandler = null;
    /**
     * Roaming value of the last tick that reached the screen-log step.
     */
    private boolean lastRoaming = false;

    private final int mode;

    /**
     * A Handler made with the no-argument constructor binds to the Looper of the thread that
     * creates it, so the constructor below must run on a thread that has one.
     */
    private final class TickHandler extends Handler implements JobListSubscriber.Listener {

        @Override
        public final void onJobListChanged() {

            // Any change to the job list rearms the wakeup alarm, including the next-day
            // registration time.
            scheduleNextExecution(true);
        }

    }

    /**
     * Registers the job list listener as soon as the object is built, so scheduleNextExecution may
     * be called before initializeDevice or the first tick.
     */
    public CoreServiceLogic() {

        this.mode = 0;

        this.tickHandler = new TickHandler();
        core.subscribers.jobListSubscriber.addListener(tickHandler);
    }
}

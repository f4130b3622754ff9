/*
 * Holds the process-wide core singleton. init builds it once from an application context and an
 * edition, wiring permissions, the device-ID source, logging, databases, DAOs, subscribers and
 * utilities, and picks the edition-specific data store and task objects. Static volatile flags
 * record whether the core is active, in a call, dozing or connected, and updateActiveState turns
 * them into starting or winding down a once-per-second tick on the scheduler. The tick unpauses
 * the job executor and, once a wind-down is pending and no wake lock is held, stops signal and
 * location listening and the stats tasks. The nested holder classes group the collaborators, and
 * stopAll tears the listeners down and resets the flags.
 */
package ch.dorlevan.nxdroid.core;

import android.app.AppOpsManager;
import android.app.Service;
import android.content.Context;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.os.Build;

import ch.dorlevan.log.ToastPoster;
import ch.dorlevan.event.Settings2;
import ch.dorlevan.sync.BlockingValue;
import ch.dorlevan.util.DateFormats;
import ch.dorlevan.util.Dates;
import ch.dorlevan.util.FileCache;
import ch.dorlevan.util.Strings;
import ch.dorlevan.util.ThreadSafeDateFormat;
import ch.dorlevan.util.XPathHelper;
import ch.dorlevan.nxdroid.core.b.NetworkStats2;
import ch.dorlevan.nxdroid.core.cells.ReportMarker;
import ch.dorlevan.nxdroid.core.event.CallEvent;
import ch.dorlevan.nxdroid.core.event.CallEventData;
import ch.dorlevan.nxdroid.core.export.DataPlanRunnable;
import ch.dorlevan.nxdroid.core.export.DeviceStatsAgent;
import ch.dorlevan.nxdroid.core.export.EventProcessorAgent;
import ch.dorlevan.nxdroid.core.export.Placeholder;
import ch.dorlevan.nxdroid.core.export.LowStorageRunnable;
import ch.dorlevan.nxdroid.core.export.ServerSync;
import ch.dorlevan.nxdroid.core.export.SessionCleaner;
import ch.dorlevan.nxdroid.core.http.HttpTransfer;
import ch.dorlevan.nxdroid.core.jobs.JobExecutorAgent;
import ch.dorlevan.nxdroid.core.jobs.specs.SpecParser;
import ch.dorlevan.nxdroid.core.model.NetDirection;
import ch.dorlevan.nxdroid.core.net.RequestSender;
import ch.dorlevan.nxdroid.core.net.parsers.JobFactory;
import ch.dorlevan.nxdroid.core.net.parsers.QueueStatusParser;
import ch.dorlevan.nxdroid.core.net.parsers.ResponseParser;
import ch.dorlevan.nxdroid.core.persistence.JobExecutionDatabase;
import ch.dorlevan.nxdroid.core.persistence.LogDatabase;
import ch.dorlevan.nxdroid.core.persistence.MainDatabase;
import ch.dorlevan.nxdroid.core.persistence.cache.CallDataPurger;
import ch.dorlevan.nxdroid.core.persistence.cache.ClientRegistry;
import ch.dorlevan.nxdroid.core.persistence.cache.ConfigCache;
import ch.dorlevan.nxdroid.core.persistence.cache.JobRandomStore;
import ch.dorlevan.nxdroid.core.persistence.cache.JobStore;
import ch.dorlevan.nxdroid.core.persistence.cache.LogPacketStore;
import ch.dorlevan.nxdroid.core.persistence.cache.LogSessionStore;
import ch.dorlevan.nxdroid.core.persistence.cache.OperatorWhiteListCache;
import ch.dorlevan.nxdroid.core.persistence.cache.ReportEventRecorder;
import ch.dorlevan.nxdroid.core.persistence.cache.SessionManager;
import ch.dorlevan.nxdroid.core.persistence.cache.StatsDigester;
import ch.dorlevan.nxdroid.core.persistence.cache.TrafficRecorder;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.pcap.PcapDumper;
import ch.dorlevan.nxdroid.core.pcap.PcapSource;
import ch.dorlevan.nxdroid.core.profiling.Profiler;
import ch.dorlevan.nxdroid.core.service.collectors.LocationCollector;
import ch.dorlevan.nxdroid.core.service.collectors.LogSanitizer;
import ch.dorlevan.nxdroid.core.service.collectors.NetworkCollector;
import ch.dorlevan.nxdroid.core.service.collectors.PhoneMonitor;
import ch.dorlevan.nxdroid.core.service.collectors.ScreenStateMonitor;
import ch.dorlevan.nxdroid.core.service.collectors.ServiceHolder;
import ch.dorlevan.nxdroid.core.service.collectors.SubscriberCollector;
import ch.dorlevan.nxdroid.core.service.collectors.SystemKpisTask;
import ch.dorlevan.nxdroid.core.service.collectors.TrafficCollector;
import ch.dorlevan.nxdroid.core.service.location.GpsLocationTracker;
import ch.dorlevan.nxdroid.core.service.location.LocationTracker;
import ch.dorlevan.nxdroid.core.service.location.LocationTracker2;
import ch.dorlevan.nxdroid.core.service.location.NoopLocationProvider;
import ch.dorlevan.nxdroid.core.state.ActiveState;
import ch.dorlevan.nxdroid.core.state.PassiveStateBasic;
import ch.dorlevan.nxdroid.core.state.PassiveStatePcap;
import ch.dorlevan.nxdroid.core.state.PcapActiveState;
import ch.dorlevan.nxdroid.core.subscribers.AppSettingsSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.BackgroundMonitoringSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.CacheSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.CallDetectorSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.CapabilitiesSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.ConnectivityTestSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.ContentProviderSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.EventInfoSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.ExecutorAgentListenerCache;
import ch.dorlevan.nxdroid.core.subscribers.JobExecutorAgentSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.JobListSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.LicenseExpiredSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.LogAgentSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.LogWriterAgentSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.PackageEventsSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.PermissionSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.ProcessSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.ReportSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.ServerCommSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.ServerHeatMapsSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.ServiceLifeCycleSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.UpdateAvailableSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.UploadLogsSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.UsageStatsSubscriber;
import ch.dorlevan.nxdroid.core.util.AppOpsWatcher;
import ch.dorlevan.nxdroid.core.jobs.util.ConnectivityHelper;
import ch.dorlevan.nxdroid.core.util.DiagnosticLog;
import ch.dorlevan.nxdroid.core.util.NamedSource;
import ch.dorlevan.nxdroid.core.util.NullDeviceIds;
import ch.dorlevan.nxdroid.core.util.PackageHelper;
import ch.dorlevan.nxdroid.core.util.PermissionChecks;
import ch.dorlevan.nxdroid.core.util.PermissionsAssistant;
import ch.dorlevan.nxdroid.core.util.ProviderMonitor;
import ch.dorlevan.nxdroid.core.util.StateProbe;
import ch.dorlevan.nxdroid.core.util.TelephonyIds;
import ch.dorlevan.nxdroid.core.util.WakeLockManager;
import ch.dorlevan.nxdroid.core.util.YouTubeVersionCheck;
import ch.dorlevan.nxdroid.core.util.monitors.BatteryMonitor;
import ch.dorlevan.nxdroid.core.util.monitors.CallMonitor;
import ch.dorlevan.nxdroid.core.util.monitors.ConnectivityMonitor;
import ch.dorlevan.nxdroid.core.util.monitors.ForegroundTracker;
import ch.dorlevan.nxdroid.core.util.monitors.StorageMonitor;
import ch.dorlevan.nxdroid.core.util.monitors.TrafficCounters;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.youtube.player.YouTubePlayer;

import java.io.File;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Besides owning the collaborators, the core is the host the job executor calls back into: it
 * registers call and log listeners, reports connection state, and receives traffic ticks, cache
 * publications and usage-stats changes.
 */
public class NxCore implements JobExecutorAgent.JobTaskHost, CacheSubscriber.Listener, UsageStatsSubscriber.Listener
{
    /**
     * Assigned only inside init while holding the class lock; until init has run, getInstance
     * returns null.
     */
    public static NxCore instance;
    /**
     * These flags are volatile because they are written under the job executor's monitor or in
     * stopAll and read from other threads without a lock.
     */
    public static volatile boolean coreActive = false;
    public static volatile boolean dozeActive = false;
    public static volatile boolean passiveMode = false;
    public static volatile boolean connected = false;
    public static volatile boolean initialized = false;
    public static volatile boolean noService = false;
    public static volatile boolean radioOff = false;
    public static volatile boolean roamingMode = false;
    public static volatile boolean closing = false;
    public static volatile boolean cleaningUp = false;
    /**
     * Shared monitor used only by runSynchronized; it is separate from the instance monitor that
     * guards the tick fields.
     */
    public static Object lock = new Object();
    /**
     * Set only for the Plus editions, and only when the maps class can be loaded at runtime.
     */
    public static boolean hasMapsLibrary = false;
    public static NxEdition mode;
    /**
     * Written by ensureClient: true once a current client was found or created, false when none
     * could be obtained.
     */
    public static boolean clientReady = false;
    public static AtomicBoolean shuttingDown = new AtomicBoolean(false);
    public static boolean tickPending = false;
    /**
     * tickStarted, dozeTickPending and dozeCounter are read and written only while holding this
     * instance's monitor, in startCoreTick, scheduleCoreTick and the tick runnable.
     */
    private boolean tickStarted = false;
    /**
     * True while a wind-down has been requested; the running tick stops itself once dozeCounter
     * reaches zero.
     */
    private boolean dozeTickPending = false;
    /**
     * Counts down once per tick while a wind-down is pending; scheduleCoreTick starts it at 1, and
     * a held wake lock puts it back to 1.
     */
    private int dozeCounter = 0;
    public ScheduledExecutorService scheduler;
    public Context context;
    public NamedSource locationProvider;
    public ProviderMonitor monitorStore;
    public MainDatabase persistenceStore;
    public Services services;
    public Subscribers subscribers;
    public PersistenceDaos persistence;
    public NetworkStats2 bufferStore;
    public CoreComponent dataStore;
    public BaseCoreService coreTasks;
    public DiagnosticLog log;
    public Profiler cacheManager;
    public LoggerRegistry appContext;
    public Utilities eventServices;
    public PermissionsAssistant permissions;
    /**
     * Handle of the fixed-rate tick; it is null whenever no tick is scheduled, and at most one is
     * kept alive because startCoreTick cancels any old one first.
     */
    private ScheduledFuture<?> tickFuture;
    
    /**
     * Private so that init is the only way to create the singleton.
     */
    private NxCore() {
        this.tickFuture = null;
        this.persistenceStore = null;
        this.dataStore = null;
        this.coreTasks = null;
    }
    
    /**
     * Chooses the location tracker from Play Services availability and replaces
     * services.locationTracker without stopping the previous tracker, so services and appContext
     * must already exist.
     */
    public final void updateLocationProvider() {
        // An error code of 0 is ConnectionResult.SUCCESS; any other code selects the GPS tracker,
        // and the result's text goes into the log line.
        final ConnectionResult result = new ConnectionResult(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.context), null);
        if (result.getErrorCode() == 0) {
            this.services.locationTracker = LocationTracker2.getInstance();
            this.appContext.appSink.log("Google Services available: using fused location");
        }
        else {
            this.services.locationTracker = GpsLocationTracker.getInstance();
            this.appContext.appSink.log("Google Services not available (" + result.toString() + "): using standard location");
        }
    }
    
    public static NxCore getInstance() {
        return NxCore.instance;
    }
    
    /**
     * Creates the singleton on the first call only; later calls skip the whole body and return the
     * existing instance, ignoring their context and mode arguments.
     */
    public static NxCore init(final Context context, final NxEdition mode) {
        synchronized (NxCore.class) {
            // The null check inside the class lock makes concurrent first calls build a single
            // instance.
            if (NxCore.instance == null) {
                (NxCore.instance = new NxCore()).context = context.getApplicationContext();
                NxCore.mode = mode;
                NxCore.instance.permissions = new PermissionsAssistant(NxCore.instance);
                final PermissionsAssistant permissions = NxCore.instance.permissions;
                // Only when some permission is missing: registers the receiver for the check and
                // notify actions and schedules the periodic checks.
                if (!permissions.hasAllPermissions()) {
                    final IntentFilter filter = new IntentFilter();
                    filter.addAction("ch.dorlevan.nxdroid.checkpermissionaction");
                    filter.addAction("ch.dorlevan.nxdroid.notififypermissionaction");
                    permissions.core.context.registerReceiver(permissions.new PermissionAlarmReceiver(), filter);
                    permissions.scheduleChecks();
                    // A setting of 0 hours turns the delayed permission notification off.
                    if (NxConfig.NotifyAPI23PermissionsHours != 0L) {
                        // A stored timestamp is reused, so a restart keeps the original
                        // notification time; only a stored 0 makes a new one, e.g. 24 hours gives
                        // now plus 86,400,000 ms.
                        long notifyTime = SettingsStore.getPermissionNotificationTimestamp();
                        if (notifyTime == 0L) {
                            notifyTime = System.currentTimeMillis() + NxConfig.NotifyAPI23PermissionsHours * 60L * 60L * 1000L;
                            SettingsStore.setPermissionNotificationTimestamp(notifyTime);
                        }
                        permissions.scheduleAlarm("ch.dorlevan.nxdroid.notififypermissionaction", notifyTime, permissions.core.context);
                    }
                }
                // Device IDs come from telephony only when READ_PHONE_STATE is granted; otherwise
                // a null-ID source is used, and onUsageStatsChanged can swap them later.
                if (PermissionChecks.hasReadPhoneStatePermission(NxCore.instance.context)) {
                    NxCore.instance.locationProvider = new TelephonyIds(NxCore.instance.context);
                }
                else {
                    NxCore.instance.locationProvider = new NullDeviceIds();
                }
                ToastPoster.init(context);
                // Must precede Subscribers and Services, whose constructors read
                // appContext.appSink; AppFlavor.valueOf throws IllegalArgumentException if it has
                // no constant named like the edition.
                NxCore.instance.appContext = new LoggerRegistry(context, AppFlavor.valueOf(mode.name()));
                NxCore.instance.log = new DiagnosticLog(context);
                NxCore.instance.persistenceStore = new MainDatabase();
                NxCore.instance.bufferStore = new NetworkStats2();
                // PersistenceDaos passes NxCore.instance to TrafficRecorder, which works only
                // because instance was assigned above.
                NxCore.instance.persistence = NxCore.instance.new PersistenceDaos();
                NxCore.instance.cacheManager = new Profiler();
                NxCore.instance.subscribers = NxCore.instance.new Subscribers();
                NxCore.instance.eventServices = NxCore.instance.new Utilities();
                // Registers the core so that onUsageStatsChanged receives usage-stats changes.
                NxCore.instance.subscribers.usageStatsSubscriber.addListener(NxCore.instance);
                SettingsStore.initInstallTimestamp(System.currentTimeMillis());
                NxCore.instance.monitorStore = new ProviderMonitor(context);
                // Picks the edition's data store and task objects; their singletons are created
                // once and reused on later runs of this code.
                switch (NxCore.mode) {
                    case NxDroidPassive: {
                        if (ActiveState.instance == null) {
                            final ActiveState activeState = new ActiveState();
                            ActiveState.instance = activeState;
                            // The passive edition gets both a job database and a log database, and
                            // the job database is opened at once.
                            activeState.repository = new JobExecutionDatabase();
                            activeState.store = new LogDatabase();
                            activeState.repository.openJobDatabase();
                        }
                        NxCore.instance.dataStore = ActiveState.instance;
                        NxCore.instance.coreTasks = PassiveStateBasic.getInstance();
                        break;
                    }
                    case NxDroidPlus:
                    case NxDroidPlusDebug: {
                        // The Plus editions get only a job database here, and it is not opened at
                        // this point.
                        if (PcapActiveState.instance == null) {
                            (PcapActiveState.instance = new PcapActiveState()).repository = new JobExecutionDatabase();
                        }
                        NxCore.instance.dataStore = PcapActiveState.instance;
                        NxCore.instance.coreTasks = PassiveStatePcap.getInstance();
                        break;
                    }
                    // Any other edition leaves dataStore and coreTasks null, and updateActiveState
                    // then does nothing because it requires coreTasks.
                    default:
                        break;
                }
                // Both Plus editions turn off trigger preconditions and probe for the maps
                // library.
                if (NxCore.mode == NxEdition.NxDroidPlus || NxCore.mode == NxEdition.NxDroidPlusDebug) {
                    NxConfig.useTriggerPreconditions = false;
                    try {
                        // Loading the class by name tests whether it is present at runtime; a
                        // ClassNotFoundException lands in the catch and leaves hasMapsLibrary
                        // false.
                        Class.forName("com.google.android.maps.MapView");
                        NxCore.hasMapsLibrary = true;
                    }
                    catch (Exception ex) {
                        NxCore.instance.appContext.appSink.log("WARNING: GoogleMaps library not available");
                    }
                }
            }
        }
        // Returned outside the lock, so callers get the existing instance even when this call
        // built nothing.
        return NxCore.instance;
    }
    
    /**
     * Runs the runnable while holding the shared static lock, so it is serialised with every other
     * runSynchronized call.
     */
    public static void runSynchronized(final Runnable runnable) {
        synchronized (NxCore.lock) {
            runnable.run();
        }
    }
    
    /**
     * Splits on "/" with String.split, which keeps a leading empty part and drops trailing ones:
     * "/a/b/" gives ["", "a", "b"].
     */
    public static String[] splitPath(final String path) {
        return path.split("/");
    }
    
    /**
     * Appends "-suffix" only for a non-null, non-empty suffix: with version A.R.B and suffix
     * "beta" the result is "A.R.B-beta", and with null it is just "A.R.B".
     */
    public static String buildVersionString(final String suffix) {
        final StringBuilder sb = new StringBuilder();
        sb.append(getVersionString());
        if (suffix != null && !suffix.equals("")) {
            sb.append("-");
            sb.append(suffix);
        }
        return sb.toString();
    }
    
    // Recomputes whether the core must stay active and starts or winds down the core tick accordingly.
    public static void updateActiveState() {
        // Snapshot of the singleton; nothing happens until init has run, the edition tasks exist
        // and the job executor has been created.
        final NxCore instance = NxCore.instance;
        if (instance != null && instance.services != null && instance.coreTasks != null && instance.services.jobExecutor != null) {
            // Locking on the job executor keeps the executor's state checks and the flag updates
            // consistent with each other.
            synchronized (instance.services.jobExecutor) {
                // The previous value is kept so that a change of state can be told apart from a
                // repeated call.
                final boolean coreActive = NxCore.coreActive;
                // An active call forces the core active and sets passive mode; every other branch
                // clears passive mode.
                if (instance.services != null && instance.services.callMonitor.inCall) {
                    NxCore.coreActive = true;
                    NxCore.passiveMode = true;
                }
                else {
                    NxCore.passiveMode = false;
                    // Doze keeps the core active whatever the executor is doing.
                    if (NxCore.dozeActive) {
                        NxCore.coreActive = true;
                    }
                    else if (instance.services.jobExecutor.isRunning() || instance.services.jobExecutor.isCancelling() || instance.services.jobExecutor.isIdle()) {
                        // The executor being running, cancelling or idle also counts as active;
                        // only when none of these applies does the core go inactive.
                        NxCore.coreActive = true;
                    }
                    else {
                        NxCore.coreActive = false;
                    }
                }
                // A held wake lock keeps the tick alive even when the core is inactive.
                final boolean anyWakeLockHeld = WakeLockManager.isAnyWakeLockHeld();
                // First pass, on a change of state: becoming active starts the tick, and becoming
                // inactive asks for a wind-down only when no wake lock is held.
                if (coreActive != NxCore.coreActive) {
                    if (NxCore.coreActive) {
                        instance.startCoreTick();
                    }
                    else if (!anyWakeLockHeld) {
                        instance.scheduleCoreTick();
                    }
                }
                // Second pass, on every call: a held wake lock restarts the tick, which also
                // cancels a pending wind-down; otherwise an inactive core requests one. Both calls
                // are idempotent, so repeating them is harmless.
                if (anyWakeLockHeld) {
                    instance.startCoreTick();
                }
                else if (!NxCore.coreActive) {
                    instance.scheduleCoreTick();
                }
            }
        }
    }
    
    /**
     * True on API level 14 and above.
     */
    public static boolean isSdkAtLeast14() {
        return Build.VERSION.SDK_INT >= 14;
    }
    
    /**
     * Joins the three config parts with dots, e.g. A.R.B.
     */
    public static String getVersionString() {
        return NxConfig.appVersion + "." + NxConfig.revisionVersion + "." + NxConfig.buildVersion;
    }
    
    public static String getVersionWithSuffix() {
        return buildVersionString(SettingsStore.getServerVersionTag());
    }
    
    /**
     * Starts listening, the stats tasks and the per-second tick only when no tick is running; a
     * call while a tick is running only cancels a pending wind-down.
     */
    private void startCoreTick() {
        synchronized (this) {
            // Cleared before the tickStarted check, so that a call during a running tick aborts a
            // wind-down already in progress.
            this.dozeTickPending = false;
            if (!this.tickStarted) {
                this.tickStarted = true;
                // first tick is aligned to the next full second
                final long initialDelay = Dates.millisUntilNextSecond(System.currentTimeMillis()) + 10L;
                this.appContext.appSink.log("#DOZE: startCoreTick");
                // Signal and location listening are started here and stopped again by the tick
                // when it winds down.
                this.services.bundle.phoneMonitor.startSignalListener();
                this.services.bundle.locationCollector.core.services.locationTracker.start();
                // EasyTaxi mode skips the stats tasks and periodic polling, matching the skips in
                // the wind-down and in stopAll.
                if (!NxConfig.EasyTaxiMode) {
                    final DeviceStatsAgent.Scheduler statsScheduler = this.services.deviceStats.scheduler;
                    // scheduleTask receives the old handles and its results are stored back, so
                    // restarting the tick keeps one minute task and one hour task.
                    statsScheduler.minuteTask = statsScheduler.scheduleTask(statsScheduler.minuteTask, DeviceStatsAgent.getRetentionPeriod(), "LowStorageStats", new LowStorageRunnable(this.services.deviceStats));
                    statsScheduler.hourTask = statsScheduler.scheduleTask(statsScheduler.hourTask, DeviceStatsAgent.getFallbackPeriod(), "DataPlanStats", new DataPlanRunnable(this.services.deviceStats));
                }
                // The data store is flushed when the tick starts and again when it stops.
                this.dataStore.flush();
                // Pauses the job executor at once; the first tick unpauses it, so jobs wait until
                // the second-aligned tick runs.
                this.scheduler.schedule(new Runnable() {
                    @Override
                    public final void run() {
                        NxCore.this.services.jobExecutor.setPaused(true);
                    }
                }, 0L, TimeUnit.MILLISECONDS);
                if (!NxConfig.EasyTaxiMode) {
                    this.services.bundle.phoneMonitor.startPeriodicPolling();
                }
                // Cancels any leftover tick before a new one is scheduled, so two fixed-rate tick
                // runnables cannot run side by side.
                if (this.tickFuture != null) {
                    try {
                        this.tickFuture.cancel(true);
                        this.tickFuture = null;
                    }
                    catch (Exception ex) {
                        this.appContext.appSink.log(ex);
                    }
                }
                // Fires every 1000 ms after the aligned initial delay.
                this.tickFuture = this.scheduler.scheduleAtFixedRate(new Runnable() {
                    // Set to false when this runnable winds itself down; from then on it no longer
                    // unpauses the executor.
                    private boolean active = true;
                    
                    @Override
                    public final void run() {
                        // With a wind-down pending, a held wake lock resets the counter to 1 and
                        // otherwise it is decremented. Example: scheduleCoreTick sets 1, the next
                        // tick without a wake lock makes it 0 and stops in that same run.
                        synchronized (NxCore.this) {
                            if (NxCore.this.dozeTickPending) {
                                if (WakeLockManager.isAnyWakeLockHeld()) {
                                    NxCore.this.dozeCounter = 1;
                                }
                                else {
                                    --NxCore.this.dozeCounter;
                                }
                            }
                        }
                        // Unpausing happens outside the monitor, so the executor call does not
                        // block startCoreTick or scheduleCoreTick.
                        if (this.active) {
                            NxCore.this.services.jobExecutor.setPaused(false);
                        }
                        synchronized (NxCore.this) {
                            // The condition is checked again under the monitor because
                            // startCoreTick may have cleared the pending flag since the first
                            // block.
                            if (NxCore.this.dozeTickPending && NxCore.this.dozeCounter <= 0) {
                                try {
                                    NxCore.this.services.bundle.phoneMonitor.stopSignalListener();
                                    NxCore.this.services.bundle.locationCollector.core.services.locationTracker.stop();
                                    if (!NxConfig.EasyTaxiMode) {
                                        NxCore.this.services.deviceStats.scheduler.cancelAll();
                                    }
                                    NxCore.this.dataStore.flush();
                                }
                                catch (Exception ex2) {
                                    NxCore.this.appContext.appSink.log(ex2);
                                }
                                try {
                                    // cancel(false) lets the run in progress finish, because it is
                                    // this very runnable that is executing.
                                    NxCore.this.tickFuture.cancel(false);
                                }
                                catch (Exception ex) {
                                    NxCore.this.appContext.appSink.log(ex);
                                }
                                finally {
                                    this.active = false;
                                    NxCore.this.tickFuture = null;
                                    NxCore.this.tickStarted = false;
                                }
                                NxCore.this.appContext.appSink.log("#DOZE: stopCoreTick");
                            }
                        }
                    }
                }, initialDelay, 1000L, TimeUnit.MILLISECONDS);
            }
        }
    }
    
    /**
     * Adds the bytes to the download count for NetDirection.Down and to the upload count for every
     * other direction.
     */
    @Override
    public final void onTick(final long bytes, final NetDirection netDirection) {
        // The int cast keeps only the low 32 bits, so a value above Integer.MAX_VALUE wraps
        // around.
        if (netDirection == NetDirection.Down) {
            this.bufferStore.addCounts((int)bytes, 0);
        }
        else {
            this.bufferStore.addCounts(0, (int)bytes);
        }
    }
    
    @Override
    public final void onMessage(final Settings2 message) {
        this.subscribers.jobExecutorAgentSubscriber.subscribe(message);
    }
    
    /**
     * Forwards the state and time of each call event in the published bucket to the job executor,
     * in list order; a null or empty list sends nothing.
     */
    @Override
    public final void onCachePublished(final NetworkStats2.Bucket bucket) {
        final LinkedList<CallEventData> timedSamples = bucket.timedSamples;
        if (timedSamples != null && timedSamples.size() > 0) {
            for (final CallEventData callEventData : timedSamples) {
                // Every sample's event must be a CallEvent, or the cast throws ClassCastException.
                final CallEvent callEvent = (CallEvent)callEventData.getEvent();
                this.services.jobExecutor.sendTaskEvent(callEvent.state, callEvent.eventTime);
            }
        }
    }
    
    /**
     * Adding and removing call listeners goes to the call monitor's subscriber, which stopAll
     * clears.
     */
    @Override
    public final void addCallListener(final CallDetectorSubscriber.Listener listener) {
        this.services.callMonitor.callSubscriber.add(listener);
    }
    
    @Override
    public final void addLogListener(final LogAgentSubscriber.LogAgentListener logAgentListener) {
        this.subscribers.logAgentSubscriber.add(logAgentListener);
    }
    
    /**
     * Deletes only the direct children of the directory; the directory itself remains, and a
     * non-empty subdirectory stays because File.delete returns false for it.
     */
    public final void deleteFiles(final File file) {
        try {
            final File[] listFiles;
            // If the path is not a directory, listFiles returns null and the loop throws, which
            // the catch turns into a log line.
            for (int length = (listFiles = file.listFiles()).length, i = 0; i < length; ++i) {
                listFiles[i].delete();
            }
        }
        catch (Exception ex) {
            this.appContext.appSink.log("Error removing: " + file.getAbsolutePath());
        }
    }
    
    @Override
    public final void removeCallListener(final CallDetectorSubscriber.Listener listener) {
        this.services.callMonitor.callSubscriber.remove(listener);
    }
    
    /**
     * Opens the main database, then loads the current client or creates one from the device ID;
     * returns whether a client is available.
     */
    public final synchronized boolean ensureClient() {
        boolean opened = false;
        // Tries at most 5 times and stops at the first open that succeeds; failures are only
        // logged.
        for (int attempt = 0; !opened && attempt < 5; ++attempt) {
            try {
                this.persistenceStore.open();
                opened = true;
            }
            catch (Exception ex) {
                this.appContext.appSink.log(ex);
            }
        }
        // Set true before the lookup and reset below only when no client can be obtained, whether
        // or not the database opened.
        NxCore.clientReady = true;
        Client currentClient = null;
        try {
            // A SQLite error or an illegal state while reading counts as having no client and
            // leads to generation.
            currentClient = this.persistence.clientRegistry.getCurrentClient();
        }
        catch (SQLiteException ex2) {
            currentClient = null;
        }
        catch (IllegalStateException ex3) {
            currentClient = null;
        }
        // A new client is derived from the current device-ID source, which is the null source when
        // phone-state permission is missing.
        if (currentClient == null) {
            this.appContext.appSink.log("Generating clients...");
            currentClient = this.persistence.clientRegistry.findOrCreateClient(this.persistence.clientRegistry.resolveUserId(NxCore.instance.locationProvider.getDeviceId()));
        }
        // Still null means no client could be made, so the method returns false.
        if (currentClient == null) {
            NxCore.clientReady = false;
            this.appContext.appSink.log("IMSI not ready");
        }
        return NxCore.clientReady;
    }
    
    /**
     * Tears down the scheduler, edition objects and listeners inside one try block, so the first
     * exception skips every later step and only its message is logged.
     */
    public final synchronized void stopAll() {
        // The scheduler is shut down first, so no new scheduled work starts while the rest is torn
        // down.
        try {
            this.scheduler.shutdown();
            this.coreTasks.shutdown();
            this.dataStore.shutdown();
            this.eventServices.connectivityMonitor.unregister();
            // The battery monitor, polling, KPI collector and stats tasks are skipped in EasyTaxi
            // mode.
            if (!NxConfig.EasyTaxiMode) {
                final BatteryMonitor batteryMonitor = this.eventServices.batteryMonitor;
                batteryMonitor.context.unregisterReceiver(batteryMonitor.receiver);
                batteryMonitor.cancelAlarm();
                batteryMonitor.stopTemperatureMonitoring();
                this.services.bundle.phoneMonitor.stopPeriodicPolling();
                final SystemKpisTask systemKpisTask = this.services.bundle.systemKpisTask;
                if (systemKpisTask.kpiCollector != null) {
                    systemKpisTask.kpiCollector.stop();
                }
                this.services.deviceStats.scheduler.cancelAll();
            }
            final AppOpsWatcher appOpsWatcher = this.eventServices.appOpsWatcher;
            // AppOpsManager.stopWatchingMode is called only on API 21 and above.
            if (Build.VERSION.SDK_INT >= 21) {
                ((AppOpsManager)appOpsWatcher.core.context.getSystemService("appops")).stopWatchingMode(appOpsWatcher.listener);
            }
            final ScreenStateMonitor screenStateMonitor = this.services.bundle.screenStateMonitor;
            screenStateMonitor.core.context.unregisterReceiver(screenStateMonitor.screenReceiver);
            final PhoneMonitor phoneMonitor = this.services.bundle.phoneMonitor;
            phoneMonitor.unregisterSignalListener();
            phoneMonitor.unregisterServiceListener();
            this.services.bundle.phoneMonitor.stopSignalListener();
            final CallMonitor callMonitor = this.services.callMonitor;
            callMonitor.callSubscriber.clear();
            // Listening with 0 (LISTEN_NONE) stops all phone-state callbacks for the call
            // monitor's listener.
            callMonitor.telephonyManager.listen(callMonitor.phoneListener, 0);
            this.services.locationTracker.stop();
            this.services.locationTracker.reset();
        }
        catch (Exception ex) {
            this.appContext.appSink.log(ex.getMessage());
        }
        finally {
            // Runs even after a failure: cancels the tick with interruption and clears the tick
            // state and the activity and connection flags.
            if (this.tickFuture != null) {
                this.tickFuture.cancel(true);
            }
            this.tickFuture = null;
            this.tickStarted = false;
            NxCore.coreActive = false;
            NxCore.dozeActive = false;
            NxCore.passiveMode = false;
            NxCore.connected = false;
            NxCore.initialized = false;
        }
    }
    
    /**
     * Reacts only to usage-stats changes for this app's own package, bringing the ID source and
     * location tracker into line with the current permissions.
     */
    @Override
    public final void onUsageStatsChanged(final String packageName) {
        if (packageName != null && packageName.equals(this.context.getPackageName())) {
            boolean changed = false;
            // Without READ_PHONE_STATE a telephony ID source is replaced by the null source; with
            // it, switchToFusedLocation turns a null source back into the telephony one.
            if (!PermissionChecks.hasReadPhoneStatePermission(this.context)) {
                if (this.locationProvider != null && this.locationProvider instanceof TelephonyIds) {
                    this.locationProvider = new NullDeviceIds();
                    changed = true;
                }
            }
            else {
                this.switchToFusedLocation();
            }
            // Without fine location a real tracker is stopped, reset and replaced by the no-op
            // tracker; with it, switchToStandardLocation re-selects a tracker only if the no-op
            // one is in place.
            if (!PermissionChecks.hasFineLocationPermission(this.context)) {
                if (this.services != null && this.services.locationTracker != null && !(this.services.locationTracker instanceof NoopLocationProvider)) {
                    this.services.locationTracker.stop();
                    this.services.locationTracker.reset();
                    this.services.locationTracker = new NoopLocationProvider();
                    changed = true;
                }
            }
            else {
                this.switchToStandardLocation();
            }
            // changed is set only when something was taken away, and in that case the permission
            // checks are scheduled again.
            if (changed) {
                this.permissions.scheduleChecks();
            }
        }
    }
    
    /**
     * Asks the running tick to wind down on its next run without a wake lock; it does nothing
     * while a request is already pending, so the counter is not reset again.
     */
    public final void scheduleCoreTick() {
        synchronized (this) {
            if (!this.dozeTickPending) {
                this.dozeCounter = 1;
                this.dozeTickPending = true;
            }
        }
    }
    
    /**
     * Replaces a null device-ID source with a telephony one; any other source is left as it is.
     */
    public final synchronized void switchToFusedLocation() {
        if (this.locationProvider != null && this.locationProvider instanceof NullDeviceIds) {
            this.locationProvider = new TelephonyIds(this.context);
        }
    }
    
    /**
     * Only when the no-op tracker is installed does it re-run the Play Services based selection in
     * updateLocationProvider.
     */
    public final synchronized void switchToStandardLocation() {
        if (this.services != null && this.services.locationTracker != null && this.services.locationTracker instanceof NoopLocationProvider) {
            this.updateLocationProvider();
        }
    }
    
    /**
     * Registers the core as a cache listener, so published buckets reach onCachePublished and
     * their call events go to the job executor.
     */
    @Override
    public final void pauseTask() {
        this.subscribers.cacheSubscriber.addListener(this);
    }
    
    /**
     * Undoes pauseTask by removing the cache listener.
     */
    @Override
    public final void resumeTask() {
        this.subscribers.cacheSubscriber.removeListener(this);
    }
    
    /**
     * Reports the static connected flag, which stopAll resets to false.
     */
    @Override
    public final boolean isTaskRunning() {
        return NxCore.connected;
    }
    
    /**
     * Built by init after Subscribers and reads NxCore.this.context, so it needs the context set
     * first.
     */
    public final class Utilities
    {
        public XPathHelper xPathHelper;
        public HttpTransfer httpTransfer;
        public ConnectivityMonitor connectivityMonitor;
        public StorageMonitor storageMonitor;
        public BatteryMonitor batteryMonitor;
        public ConnectivityHelper connectivityHelper;
        public FileCache fileCache;
        public ForegroundTracker foregroundTracker;
        public AppOpsWatcher appOpsWatcher;
        public TrafficCounters trafficStats;
        public ThreadSafeDateFormat dayFormat;
        public ThreadSafeDateFormat dateTimeFormat;
        
        public Utilities() {
            this.xPathHelper = new XPathHelper();
            this.httpTransfer = new HttpTransfer();
            this.connectivityMonitor = new ConnectivityMonitor();
            this.storageMonitor = new StorageMonitor();
            this.batteryMonitor = new BatteryMonitor(NxCore.this.context);
            this.connectivityHelper = new ConnectivityHelper(NxCore.this.context);
            this.fileCache = new FileCache();
            this.foregroundTracker = new ForegroundTracker(NxCore.this.context);
            this.appOpsWatcher = new AppOpsWatcher();
            this.trafficStats = new TrafficCounters();
            // The timestamp format is fixed to GMT, while the day format gets its own time zone
            // below.
            this.dateTimeFormat = DateFormats.createGmtFormatter("yyyy-MM-dd HH:mm:ss", Locale.US);
            this.dayFormat = DateFormats.createGmtFormatter("yyyy-MM-dd", Locale.US);
            // The day format uses the time zone of the last offset reported by the server when one
            // is stored, and the device's default zone otherwise.
            final Integer lastServerTimezoneOffset = SettingsStore.getLastServerTimezoneOffset();
            if (lastServerTimezoneOffset != null) {
                this.dayFormat.setTimeZone(Dates.timeZoneOf(lastServerTimezoneOffset));
            }
            else {
                this.dayFormat.setTimeZone(TimeZone.getDefault());
            }
        }
    }
    
    /**
     * Groups the persistence stores; built in init right after MainDatabase, with the traffic
     * recorder taking the core singleton.
     */
    public final class PersistenceDaos
    {
        public ClientRegistry clientRegistry;
        public JobStore jobStore;
        public JobRandomStore jobRandomStore;
        public ConfigCache configCache;
        public SessionManager sessionManager;
        public LogPacketStore logPacketStore;
        public LogSessionStore logSessionStore;
        public OperatorWhiteListCache operatorWhiteListCache;
        public TrafficRecorder trafficRecorder;
        public CallDataPurger callDataPurger;
        public ReportEventRecorder reportEventRecorder;
        public StatsDigester statsDigester;
        
        public PersistenceDaos() {
            this.clientRegistry = new ClientRegistry();
            this.jobStore = new JobStore();
            this.jobRandomStore = new JobRandomStore();
            this.configCache = new ConfigCache();
            this.sessionManager = new SessionManager();
            this.logPacketStore = new LogPacketStore();
            this.logSessionStore = new LogSessionStore();
            this.operatorWhiteListCache = new OperatorWhiteListCache();
            this.trafficRecorder = new TrafficRecorder(NxCore.instance);
            this.callDataPurger = new CallDataPurger();
            this.reportEventRecorder = new ReportEventRecorder();
            this.statsDigester = new StatsDigester();
        }
    }
    
    /**
     * Groups the long-lived services; it reads NxCore.this.context and appContext.appSink, so both
     * must exist before it is built.
     */
    public final class Services
    {
        public Service service;
        public JobServices jobServices;
        public NetworkServices networkServices;
        public ServiceBundle bundle;
        public JobExecutorAgent jobExecutor;
        public Placeholder exportManager;
        public LocationTracker locationTracker;
        public EventProcessorAgent eventProcessor;
        public DeviceStatsAgent deviceStats;
        public PcapDumper pcapDumper;
        public PcapDumper pcapDumperSecondary;
        public SessionCleaner sessionCleaner;
        public PackageHelper packageHelper;
        public BlockingValue<YouTubePlayer> playerValue;
        public BlockingValue<String> stringValue;
        public StateProbe stateProbe;
        String headerTag;
        public CallMonitor callMonitor;
        
        public Services() {
            this.service = null;
            this.jobServices = new JobServices();
            this.networkServices = new NetworkServices();
            this.bundle = new ServiceBundle();
            this.headerTag = null;
            // The header tag is built only when header enrichment is enabled; any exception while
            // building it leaves the tag null.
            if (NxConfig.UseHeaderEnrichment) {
                try {
                    this.headerTag = Strings.format("%s/NxRayWS/hhe/%d", SettingsStore.getServerEndPoint().replace("https://", "http://"), SettingsStore.getServerCompanyId());
                }
                catch (Exception ex) {}
            }
            // The edition flag passed here is true only for NxDroidPlus, not for NxDroidPlusDebug.
            this.jobExecutor = new JobExecutorAgent(NxCore.this.context, NxCore.this, NxCore.this.appContext.appSink, NxCore.mode == NxEdition.NxDroidPlus, this.headerTag);
            this.exportManager = new Placeholder();
            this.sessionCleaner = new SessionCleaner();
            this.deviceStats = new DeviceStatsAgent();
            this.eventProcessor = new EventProcessorAgent();
            this.packageHelper = new PackageHelper(NxCore.this);
            this.playerValue = new BlockingValue<YouTubePlayer>();
            this.stringValue = new BlockingValue<String>();
            this.stateProbe = new YouTubeVersionCheck();
            this.callMonitor = new CallMonitor();
        }
        
        public final class JobServices
        {
            public SpecParser specParser;
            
            public JobServices() {
                this.specParser = new SpecParser(NxCore.this.appContext.appSink);
            }
        }
        
        public final class NetworkServices
        {
            public NetworkHolder holder;
            public ServerSync serverSync;
            public RequestSender requestSender;
            
            public NetworkServices() {
                this.holder = new NetworkHolder();
                this.serverSync = new ServerSync();
                this.requestSender = new RequestSender();
            }
            
            public final class NetworkHolder
            {
                public ResponseParser responseParser;
                public JobFactory jobFactory;
                public QueueStatusParser queueStatusParser;
                
                public NetworkHolder() {
                    this.responseParser = new ResponseParser();
                    this.jobFactory = new JobFactory();
                    this.queueStatusParser = new QueueStatusParser();
                }
            }
        }
        
        public final class ServiceBundle
        {
            public ScreenStateMonitor screenStateMonitor;
            public LogSanitizer logSanitizer;
            public TrafficCollector trafficCollector;
            public LocationCollector locationCollector;
            public SubscriberCollector subscriberCollector;
            public NetworkCollector networkCollector;
            public PhoneMonitor phoneMonitor;
            public PcapSource pcapSource;
            public ReportMarker reportMarker;
            public SystemKpisTask systemKpisTask;
            public ServiceHolder serviceHolder;
            
            public ServiceBundle() {
                this.screenStateMonitor = new ScreenStateMonitor();
                this.logSanitizer = new LogSanitizer();
                this.trafficCollector = new TrafficCollector();
                this.locationCollector = new LocationCollector();
                this.subscriberCollector = new SubscriberCollector();
                this.networkCollector = new NetworkCollector();
                this.phoneMonitor = new PhoneMonitor();
                // pcapSource and reportMarker are left null by this constructor, unlike the other
                // collectors.
                this.pcapSource = null;
                this.reportMarker = null;
                this.systemKpisTask = new SystemKpisTask();
                this.serviceHolder = new ServiceHolder();
            }
        }
    }
    
    /**
     * Built in init after appContext, because three of these subscribers take appContext.appSink.
     */
    public final class Subscribers
    {
        public JobListSubscriber jobListSubscriber;
        public CacheSubscriber cacheSubscriber;
        public EventInfoSubscriber eventInfoSubscriber;
        public ServerCommSubscriber serverCommSubscriber;
        public ServiceLifeCycleSubscriber serviceLifeCycleSubscriber;
        public UploadLogsSubscriber uploadLogsSubscriber;
        public LicenseExpiredSubscriber licenseExpiredSubscriber;
        public BackgroundMonitoringSubscriber backgroundMonitoringSubscriber;
        public CapabilitiesSubscriber capabilitiesSubscriber;
        public UpdateAvailableSubscriber updateAvailableSubscriber;
        public LogWriterAgentSubscriber logWriterAgentSubscriber;
        public ConnectivityTestSubscriber connectivityTestSubscriber;
        public ServerHeatMapsSubscriber serverHeatMapsSubscriber;
        public PermissionSubscriber permissionSubscriber;
        public PackageEventsSubscriber packageEventsSubscriber;
        public UsageStatsSubscriber usageStatsSubscriber;
        public ProcessSubscriber processSubscriber;
        public ContentProviderSubscriber contentProviderSubscriber;
        public JobExecutorAgentSubscriber jobExecutorAgentSubscriber;
        public LogAgentSubscriber logAgentSubscriber;
        public ReportSubscriber reportSubscriber;
        private ExecutorAgentListenerCache listenerCache;
        public AppSettingsSubscriber appSettingsSubscriber;
        
        public Subscribers() {
            this.jobListSubscriber = new JobListSubscriber();
            this.cacheSubscriber = new CacheSubscriber();
            this.eventInfoSubscriber = new EventInfoSubscriber();
            this.serverCommSubscriber = new ServerCommSubscriber();
            this.serviceLifeCycleSubscriber = new ServiceLifeCycleSubscriber();
            this.uploadLogsSubscriber = new UploadLogsSubscriber();
            this.licenseExpiredSubscriber = new LicenseExpiredSubscriber();
            this.backgroundMonitoringSubscriber = new BackgroundMonitoringSubscriber();
            this.capabilitiesSubscriber = new CapabilitiesSubscriber();
            this.updateAvailableSubscriber = new UpdateAvailableSubscriber();
            this.logWriterAgentSubscriber = new LogWriterAgentSubscriber();
            this.connectivityTestSubscriber = new ConnectivityTestSubscriber();
            this.serverHeatMapsSubscriber = new ServerHeatMapsSubscriber();
            this.permissionSubscriber = new PermissionSubscriber();
            this.packageEventsSubscriber = new PackageEventsSubscriber();
            this.usageStatsSubscriber = new UsageStatsSubscriber();
            this.processSubscriber = new ProcessSubscriber();
            this.contentProviderSubscriber = new ContentProviderSubscriber();
            this.jobExecutorAgentSubscriber = new JobExecutorAgentSubscriber(NxCore.this.appContext.appSink);
            this.logAgentSubscriber = new LogAgentSubscriber(NxCore.this.appContext.appSink);
            this.reportSubscriber = new ReportSubscriber(NxCore.this.appContext.appSink);
            // The listener cache wraps jobExecutorAgentSubscriber, so it has to be created after
            // it.
            this.listenerCache = new ExecutorAgentListenerCache(this.jobExecutorAgentSubscriber);
            this.appSettingsSubscriber = new AppSettingsSubscriber();
        }
    }
    
    /**
     * Lifecycle contract with init, clear, shutdown and flush steps.
     */
    public interface TickHandler
    {
        void init();
        
        void clear();
        
        void shutdown();
        
        void flush();
    }
}

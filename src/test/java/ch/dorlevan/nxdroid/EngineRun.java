package ch.dorlevan.nxdroid;

import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import ch.dorlevan.nxdroid.app.AppSettings;
import ch.dorlevan.nxdroid.app.MainActivity;
import ch.dorlevan.nxdroid.app.NxDroidApp;
import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.Config;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogIp;
import ch.dorlevan.nxdroid.core.util.WakeLockManager;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.Settings;
import ch.dorlevan.nxdroid.lib.events.listener.InitializationListener;
import ch.dorlevan.nxdroid.lib.events.listener.JobExecutionListener;
import ch.dorlevan.nxdroid.lib.reports.TaskReport;
import ch.dorlevan.nxdroid.lib.test.Job;
import ch.dorlevan.util.SntpTimeClient;
import stub.server.MeasurementServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * One run of the app's engine for a test, beside the measurement server's stand-in on this machine;
 * a test declares it as its rule: {@code @Rule public final EngineRun run = new EngineRun();}. Before
 * the test it starts the stand-in and points the app's settings at it, and sets up the phone as its
 * user leaves it after the first run: a ready SIM, the permissions the app asks for granted, the
 * EULA accepted (background monitoring on). The test sets up the stand-in, then starts the engine as
 * the app does: start() (NxDroid.initialize from an activity) or openMain() (the main screen, which
 * initializes NxDroid itself). Meanwhile this class plays the system's part: it creates the services
 * the app starts, from their intents, and runs the main looper, whose clock (SystemClock, which
 * Robolectric keeps still) goes clockSpeed times as fast as the wall clock. After the test it closes
 * the activities it opened, stops the services and the stand-in, gives the settings back their
 * values and clears the singletons the engine keeps, which outlive Robolectric's per-test application.
 */
public final class EngineRun implements TestRule {

	public static final String IMEI = "356938035643809";
	public static final String IMSI = "736020123456789";
	public static final String OPERATOR = "73602";
	public static final String[] PERMISSIONS = { "android.permission.READ_PHONE_STATE",
			"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
	/** The bound of every wait: generous for a loaded machine; a wait ends as soon as its condition holds. */
	public static final long WAIT_MS = 60000;

	public final MeasurementServer server = new MeasurementServer(0, 0);
	public final NxDroidApp app = (NxDroidApp) RuntimeEnvironment.getApplication();
	public final ShadowApplication host = shadowOf(app);
	public final ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
	/** What NxDroid.initialize reported to start(), in order ("success", "failure"). */
	public final List<String> initialization = new CopyOnWriteArrayList<String>();
	/** The intents of the services that the app started. */
	public final List<Intent> started = new CopyOnWriteArrayList<Intent>();
	/**
	 * How many times as fast as the wall clock the device clock goes: the core ticks once a wall
	 * second with whole device seconds between its ticks, and a transfer on this machine measures a
	 * rate a phone could see. A test whose app times its steps in device seconds as a user sees them
	 * pass (a snackbar's seconds, the speed test's tasks one after another, a session part that ends
	 * on the second of its last records) sets 1 before it starts the engine.
	 */
	public int clockSpeed = 20;
	/** The engine, once start() or openMain() has returned. */
	public NxCore core;

	private final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();
	private final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();
	private String[] savedConfig;
	private long clock;
	private int deadlocked;

	@Override
	public Statement apply(final Statement test, Description description) {
		return new Statement() {
			@Override
			public void evaluate() throws Throwable {
				setUp();
				try {
					test.evaluate();
				} finally {
					stop();
				}
			}
		};
	}

	private void setUp() throws Exception {
		clearSingletons();
		clock = System.nanoTime();
		deadlocked = deadlocked().size();
		savedConfig = new String[] { NxConfig.ServerEndPoint, NxConfig.AppKillersJSONUrl, NxConfig.ConfigCodeLookupUrl,
				NxConfig.InternetCheckUrl, SntpTimeClient.timeServer };
		server.start();
		server.serveFile("index.html", "<html><body>up</body></html>".getBytes("UTF-8"));
		NxConfig.ServerEndPoint = server.serverEndPoint();
		NxConfig.AppKillersJSONUrl = server.taskKillersUrl();
		NxConfig.ConfigCodeLookupUrl = server.configCodeLookupUrl();
		NxConfig.InternetCheckUrl = server.fileUrl("index.html");
		// the engine's time sync asks this machine (nothing answers there: the time stays unsynced)
		SntpTimeClient.timeServer = server.pingHost();
		host.grantPermissions(PERMISSIONS);
		phone.setDeviceId(IMEI);
		phone.setSubscriberId(IMSI);
		phone.setSimOperator(OPERATOR);
		phone.setNetworkOperator(OPERATOR);
		phone.setSimState(TelephonyManager.SIM_STATE_READY);
		// the wizard's EULA button
		app.getSharedPreferences("NxSettingsPrefs", Context.MODE_PRIVATE).edit().putBoolean("eula_accepted", true).commit();
		Settings.setBackgroundMonitoring(true, app);
	}

	/**
	 * NxDroid.initialize from an activity, as the main screen calls it; returns once the engine
	 * reported its successful initialization (the service it started is then created and running).
	 */
	public EngineRun start() throws Exception {
		final AtomicBoolean ready = new AtomicBoolean();
		Activity activity = open(new Intent(app, Activity.class));
		NxDroid.initialize(activity, new InitializationListener() {
			@Override
			public void onSuccessfulInitialization(NxDroid nxDroid) {
				initialization.add(nxDroid == NxDroid.sharedInstance() ? "success" : "success with another NxDroid");
				ready.set(true);
			}

			@Override
			public void onFailedInitialization() {
				initialization.add("failure");
			}
		});
		waitFor("the engine reports its initialization", () -> ready.get());
		core = NxCore.getInstance();
		return this;
	}

	/** Opens the main screen as the launcher path does; returns once it has flagged the app initialized. */
	public ActivityController<MainActivity> openMain() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		activities.add(main);
		waitFor("the main screen's NxDroid initialization", () -> app.initialized.get());
		core = NxCore.getInstance();
		return main;
	}

	/**
	 * Waits until the installation is registered with the stand-in, the exchange with the server is
	 * over and the licence the server granted (QoE status) is taken in; returns the client.
	 */
	public Client awaitRegistered() throws Exception {
		return waitFor("the installation is registered", () -> {
			Client client = client();
			return client != null && client.getStatus() == Client.Status.Registered
					&& !NxCore.getInstance().coreTasks.serviceLogic.isLoaded() && config().getQoeStatus() != null ? client : null;
		});
	}

	/** The engine's current client (null before the engine has one). */
	public Client client() {
		NxCore core = NxCore.getInstance();
		return core == null ? null : core.persistence.clientRegistry.getCurrentClient();
	}

	/** The configuration the engine holds for its client. */
	public Config config() {
		return NxCore.getInstance().persistence.configCache.getConfig(client().getInstallId());
	}

	/**
	 * Waits until a passive session is logging and has logged its first second, once the first
	 * send is over (on a first run the part writer sends at once, and invalidates the session if
	 * its part is empty); returns it.
	 */
	public Session awaitLiveSession() throws Exception {
		return waitFor("a logging passive session", () -> {
			NxCore core = NxCore.getInstance();
			if (SettingsStore.getNextSendTimeMillis() == 0) {
				return null;
			}
			Session live = null;
			synchronized (core.persistenceStore) {
				for (Session s : core.persistenceStore.sessions.findAll()) {
					if (s.getStatus() == Session.Status.Logging && !s.getInvalidated()) {
						live = s;
					}
				}
			}
			if (live == null) {
				return null;
			}
			// the recorder opens a session's database under its own lock (the database's lock, then
			// the log tables' one): its log is read under that lock too, not while it is being opened
			synchronized (core.coreTasks.recorder) {
				for (LogIp ip : core.coreTasks.store.ip.findAll()) {
					if (live.getSessionId().equals(ip.getSessionId())) {
						return live;
					}
				}
			}
			return null;
		});
	}

	/** Waits until the app has fetched the job from the server; returns it as the app lists it. */
	public Job awaitJob(final int jobId) throws Exception {
		return waitFor("job " + jobId + " from the server", () -> {
			for (Job job : NxDroid.sharedInstance().getClientJobs()) {
				if (job.getJobId().intValue() == jobId) {
					return job;
				}
			}
			return null;
		});
	}

	/**
	 * Runs the job as the user starts it (NxDroid.run) and waits until it has ended; returns the
	 * reports of its tasks, as the job hands them to the app (some may come after the end).
	 */
	public List<TaskReport> runJob(int jobId) throws Exception {
		final List<TaskReport> reports = new CopyOnWriteArrayList<TaskReport>();
		final AtomicBoolean ended = new AtomicBoolean();
		NxDroid nxDroid = NxDroid.sharedInstance();
		nxDroid.addJobExecutionListener(new JobExecutionListener() {
			@Override
			public void onTaskResult(TaskReport report) {
				reports.add(report);
			}

			@Override
			public void onJobEndedWithJobProgress(float jobProgress, float repetitionProgress) {
				ended.set(true);
			}
		});
		assertTrue("job " + jobId + " started", nxDroid.run(awaitJob(jobId)));
		waitFor("job " + jobId + " to end", () -> ended.get());
		return reports;
	}

	/**
	 * The rows of a table in the databases of the job sessions (job_*.sqlite), each as column name
	 * to value, once there are at least as many as expected.
	 */
	public List<ContentValues> jobRows(final String table, final int count) throws Exception {
		return waitFor(count + " rows in " + table, () -> {
			List<ContentValues> rows = new ArrayList<ContentValues>();
			File dir = app.getDatabasePath("x").getParentFile();
			String[] names = dir.list();
			for (int i = 0; names != null && i < names.length; i++) {
				if (!names[i].startsWith("job_") || !names[i].endsWith(".sqlite")) {
					continue;
				}
				try {
					SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(dir, names[i]).getPath(), null, SQLiteDatabase.OPEN_READONLY);
					try {
						Cursor cursor = db.rawQuery("SELECT * FROM " + table + " ORDER BY secs_elapsed", null);
						while (cursor.moveToNext()) {
							ContentValues row = new ContentValues();
							DatabaseUtils.cursorRowToContentValues(cursor, row);
							rows.add(row);
						}
						cursor.close();
					} finally {
						db.close();
					}
				} catch (RuntimeException e) {
					// not written yet
				}
			}
			return rows.size() >= count ? rows : null;
		});
	}

	/** Creates, starts and resumes the activity the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T open(Intent intent) throws Exception {
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		activities.add(controller);
		pump();
		return controller.get();
	}

	/**
	 * One step of the host: the main looper's clock moves on by clockSpeed times the wall-clock
	 * time since the last step, running what is due, and the services the app asked for are
	 * started: created on their first start, a running one gets the new start command.
	 */
	@SuppressWarnings("unchecked")
	public void pump() throws Exception {
		long ms = (System.nanoTime() - clock) / 1000000;
		clock += ms * 1000000;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms * clockSpeed));
		Intent intent;
		while ((intent = host.getNextStartedService()) != null) {
			started.add(intent);
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends Service> running = null;
			for (ServiceController<? extends Service> service : services) {
				if (service.get().getClass() == cls) {
					running = service;
				}
			}
			if (running == null) {
				services.add(Robolectric.buildService(cls, intent).create().startCommand(0, started.size()));
			} else {
				running.withIntent(intent).startCommand(0, started.size());
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The running service of the class, created from the app's intent (null before). */
	public <S extends Service> S service(Class<S> cls) {
		for (ServiceController<? extends Service> service : services) {
			if (service.get().getClass() == cls) {
				return cls.cast(service.get());
			}
		}
		return null;
	}

	/**
	 * The one wait: lets the app run (pump) until the condition gives a value, neither null nor
	 * false, and returns it; fails after WAIT_MS of wall time.
	 */
	public <T> T waitFor(String what, Callable<T> condition) throws Exception {
		long end = System.nanoTime() + WAIT_MS * 1000000;
		while (true) {
			pump();
			T value = condition.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			if (System.nanoTime() > end) {
				// what the app's threads were doing, for the failure's report
				for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
					System.err.println(thread.getKey() + " " + thread.getKey().getState() + " " + Arrays.toString(thread.getValue()));
				}
				fail("waited " + WAIT_MS / 1000 + " s for " + what);
			}
			Thread.sleep(10);
		}
	}

	/** Lets the app run for the given wall-clock time. */
	public void runFor(long ms) throws Exception {
		final long end = System.nanoTime() + ms * 1000000;
		waitFor(ms + " ms", () -> System.nanoTime() >= end);
	}

	/**
	 * Destroys the services as the system does (which releases the engine) and waits for the core's
	 * last tick. The services are destroyed between the engine's server exchanges, and holding the
	 * core tasks' lock: an exchange ends holding that lock and then waits for the core's, which
	 * NxCore.stopAll holds while it waits for the core tasks' lock; an exchange that starts or ends
	 * meanwhile waits until the services are gone.
	 */
	public void stopServices() throws Exception {
		final NxCore core = NxCore.getInstance();
		Object coreTasks = new Object();
		if (core != null && core.coreTasks != null) {
			final Field network = WakeLockManager.class.getDeclaredField("networkWakeLock");
			network.setAccessible(true);
			waitFor("the engine's server exchanges to end", () -> network.get(null) == null);
			coreTasks = core.coreTasks;
		}
		synchronized (coreTasks) {
			for (ServiceController<? extends Service> service : services) {
				try {
					service.destroy();
				} catch (RuntimeException e) {
					// a service that failed to set up leaves less to stop
				}
			}
		}
		services.clear();
		waitFor("the core's last tick", () -> {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if ("CoreTick".equals(t.getName()) && t.isAlive() && !deadlocked().contains(t.getId())) {
					return false;
				}
			}
			return true;
		});
	}

	private void stop() throws Exception {
		try {
			for (int i = activities.size() - 1; i >= 0; i--) {
				try {
					activities.get(i).pause().stop().destroy();
				} catch (RuntimeException e) {
					// the test closed it already
				}
			}
			// an engine whose threads deadlocked cannot be stopped (its test fails on that): it is left
			if (deadlocked().size() == deadlocked) {
				stopServices();
			}
		} finally {
			server.stop();
			NxConfig.ServerEndPoint = savedConfig[0];
			NxConfig.AppKillersJSONUrl = savedConfig[1];
			NxConfig.ConfigCodeLookupUrl = savedConfig[2];
			NxConfig.InternetCheckUrl = savedConfig[3];
			SntpTimeClient.timeServer = savedConfig[4];
			clearSingletons();
		}
	}

	/** The ids of the process's deadlocked threads (a test whose engine deadlocked leaves them). */
	private static List<Long> deadlocked() {
		List<Long> ids = new ArrayList<Long>();
		long[] threads = ManagementFactory.getThreadMXBean().findDeadlockedThreads();
		for (int i = 0; threads != null && i < threads.length; i++) {
			ids.add(threads[i]);
		}
		return ids;
	}

	/** The first view of that class in a screen's tree, depth first, or null. */
	public static <T extends View> T first(View view, Class<T> cls) {
		if (cls.isInstance(view)) {
			return cls.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = first(((ViewGroup) view).getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The engine's process-wide state, back to what a new process has. */
	public static void clearSingletons() {
		clear("ch.dorlevan.nxdroid.core.NxCore", "instance", "coreActive", "dozeActive", "passiveMode", "connected",
				"initialized", "noService", "radioOff", "roamingMode", "closing", "cleaningUp", "clientReady", "tickPending");
		NxCore.shuttingDown.set(false);
		clear("ch.dorlevan.nxdroid.lib.NxDroid", "instance", "initTask");
		clear("ch.dorlevan.nxdroid.lib.Caches", "lastPublished");
		clear("ch.dorlevan.nxdroid.core.state.ActiveState", "instance");
		clear("ch.dorlevan.nxdroid.core.state.PcapActiveState", "instance");
		clear("ch.dorlevan.nxdroid.core.state.PassiveStateBasic", "instance");
		clear("ch.dorlevan.nxdroid.core.state.PassiveStatePcap", "instance");
		clear("ch.dorlevan.nxdroid.core.SettingsStore", "prefs", "cachedLastSendLogCheck", "cachedPassiveRetryIndex");
		clear("ch.dorlevan.nxdroid.core.service.traffic.cache2.NetworkStatsTrafficCache", "prefs");
		clear("ch.dorlevan.nxdroid.core.service.location.NoopLocationProvider", "instance");
		clear("ch.dorlevan.nxdroid.core.service.location.GpsLocationTracker", "instance");
		clear("ch.dorlevan.nxdroid.core.service.location.LocationTracker2", "instance");
		clear("ch.dorlevan.nxdroid.core.util.WakeLockManager", "shutdownWakeLock", "networkWakeLock", "screenWakeLock",
				"callWakeLock", "cpuWakeLock");
		clear("ch.dorlevan.nxdroid.core.model.FilterHolder", "instance");
		clear("ch.dorlevan.nxdroid.core.jobs.tasks.impl.StartTask", "sessionResult");
		clear("ch.dorlevan.nxdroid.wall.WallManager", "instance");
		clear("ch.dorlevan.nxdroid.wall.scheduling.CardRegistry", "instance");
		clear("ch.dorlevan.nxdroid.app.notifications.AppNotifications", "instance");
		clear("ch.dorlevan.log.ToastPoster", "appContext", "instance");
		// the app's settings keep the preferences of the process they were read in
		AppSettings.getInstance(RuntimeEnvironment.getApplication()).prefs = null;
	}

	private static void clear(String className, String... fields) {
		try {
			Class<?> type = Class.forName(className);
			for (String name : fields) {
				Field field = type.getDeclaredField(name);
				if (!Modifier.isStatic(field.getModifiers())) {
					throw new IllegalStateException(className + "." + name + " is not static");
				}
				field.setAccessible(true);
				if (field.getType() == boolean.class) {
					field.setBoolean(null, false);
				} else {
					field.set(null, null);
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}

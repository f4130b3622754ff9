package ch.dorlevan.nxdroid.lib.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogIp;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.Settings;
import ch.dorlevan.nxdroid.lib.events.listener.InitializationListener;
import stub.server.MeasurementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support (no test itself): runs the app's background service the way a device does. The user
 * has accepted the EULA (background monitoring on) and granted the phone and location permissions,
 * the SIM is ready, the app initializes NxDroid, which starts NxDroidService by intent, and the
 * service is created from that intent. The measurement server's stand-in on this machine registers
 * the installation and hands out the configuration. The service's core tick runs once a second on
 * its own thread; {@link #tick()} lets a second pass on the device clock and in real time.
 */
public final class ServiceRun {

	public static final String IMEI = "356938035643809";
	public static final String IMSI = "736020000000001";

	public final MeasurementServer server;
	public final Application app;
	public final ShadowTelephonyManager phone;
	private ServiceController<NxDroidService> controller;
	private final String[] savedConfig = new String[CONFIG.length];

	private ServiceRun(MeasurementServer server, Application app, ShadowTelephonyManager phone) {
		this.server = server;
		this.app = app;
		this.phone = phone;
	}

	/** Starts the service from the app's start intent and waits until a passive session is logging. */
	public static ServiceRun start() throws Exception {
		resetStatics();
		MeasurementServer server = new MeasurementServer(0, 0).start();
		String[] saved = new String[CONFIG.length];
		for (int i = 0; i < CONFIG.length; i++) {
			saved[i] = (String) NxConfig.class.getField(CONFIG[i]).get(null);
		}
		NxConfig.ServerEndPoint = server.serverEndPoint();
		NxConfig.AppKillersJSONUrl = server.taskKillersUrl();
		NxConfig.ConfigCodeLookupUrl = server.configCodeLookupUrl();

		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE",
				"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setDeviceId(IMEI);
		phone.setSubscriberId(IMSI);
		phone.setNetworkOperator("73602");
		phone.setSimOperator("73602");
		phone.setSimState(TelephonyManager.SIM_STATE_READY);
		ServiceRun run = new ServiceRun(server, app, phone);
		System.arraycopy(saved, 0, run.savedConfig, 0, CONFIG.length);

		// the EULA screen's choice
		Settings.setBackgroundMonitoring(true, app);
		final AtomicBoolean initialized = new AtomicBoolean();
		NxDroid.initialize(app, new InitializationListener() {
			@Override
			public void onSuccessfulInitialization(NxDroid nxDroid) {
				initialized.set(true);
			}

			@Override
			public void onFailedInitialization() {
			}
		});
		Intent startIntent = shadowOf(app).getNextStartedService();
		assertNotNull("NxDroid starts the service", startIntent);
		assertEquals(NxDroidService.class.getName(), startIntent.getComponent().getClassName());
		run.controller = Robolectric.buildService(NxDroidService.class, startIntent).create().startCommand(0, 1);
		run.await("the service's started broadcast", () -> initialized.get(), 10);
		return run;
	}

	/** Lets one second pass: the device clock moves on and the core tick runs. */
	public void tick() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Thread.sleep(1000);
	}

	/** Ticks until the condition gives a value (not null, not false), at most maxSeconds. */
	public <T> T await(String what, Callable<T> condition, int maxSeconds) throws Exception {
		for (int i = 0; i < maxSeconds * 10; i++) {
			T value = condition.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		fail("waited " + maxSeconds + " s for " + what);
		return null;
	}

	public NxCore core() {
		return NxCore.getInstance();
	}

	/** The passive session that is logging and has logged its first second, or null. */
	public Session liveSession() {
		NxCore core = core();
		Session live = null;
		synchronized (core.persistenceStore) {
			for (Session s : core.persistenceStore.sessions.findAll()) {
				if (s.getStatus() == Session.Status.Logging && !s.getInvalidated()) {
					live = s;
				}
			}
		}
		if (live != null) {
			try {
				for (LogIp ip : core.coreTasks.store.ip.findAll()) {
					if (live.getSessionId().equals(ip.getSessionId())) {
						return live;
					}
				}
			} catch (RuntimeException e) {
				// the session's database is being switched
			}
		}
		return null;
	}

	public Session awaitLiveSession() throws Exception {
		return await("a logging passive session", () -> liveSession(), 30);
	}

	/** Destroys the service as the system does and clears what the app keeps in static fields. */
	public void stop() throws Exception {
		try {
			if (controller != null) {
				controller.destroy();
			}
			// the core tick's last (stopping) tick runs on its own thread
			for (int i = 0; i < 50 && tickThreadAlive(); i++) {
				Thread.sleep(100);
			}
		} finally {
			server.stop();
			resetStatics();
			for (int i = 0; i < CONFIG.length; i++) {
				NxConfig.class.getField(CONFIG[i]).set(null, savedConfig[i]);
			}
		}
	}

	private static boolean tickThreadAlive() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if ("CoreTick".equals(t.getName()) && t.isAlive()) {
				return true;
			}
		}
		return false;
	}

	private static final String[][] SINGLETONS = {
			{ "ch.dorlevan.nxdroid.core.NxCore", "instance" },
			{ "ch.dorlevan.nxdroid.lib.NxDroid", "instance" },
			{ "ch.dorlevan.nxdroid.lib.NxDroid", "initTask" },
			{ "ch.dorlevan.nxdroid.core.SettingsStore", "prefs" },
			{ "ch.dorlevan.nxdroid.core.state.ActiveState", "instance" },
			{ "ch.dorlevan.nxdroid.core.state.PcapActiveState", "instance" },
			{ "ch.dorlevan.nxdroid.core.state.PassiveStateBasic", "instance" },
			{ "ch.dorlevan.nxdroid.core.state.PassiveStatePcap", "instance" },
			{ "ch.dorlevan.nxdroid.wall.WallManager", "instance" },
			{ "ch.dorlevan.nxdroid.core.service.location.GpsLocationTracker", "instance" },
			{ "ch.dorlevan.nxdroid.core.service.location.LocationTracker2", "instance" },
			{ "ch.dorlevan.nxdroid.core.service.location.NoopLocationProvider", "instance" },
			{ "ch.dorlevan.nxdroid.core.service.traffic.cache2.NetworkStatsTrafficCache", "prefs" },
			{ "ch.dorlevan.nxdroid.lib.Caches", "lastPublished" },
			{ "ch.dorlevan.log.ToastPoster", "appContext" },
			{ "ch.dorlevan.log.ToastPoster", "instance" },
			{ "ch.dorlevan.nxdroid.core.util.WakeLockManager", "shutdownWakeLock" },
			{ "ch.dorlevan.nxdroid.core.util.WakeLockManager", "networkWakeLock" },
			{ "ch.dorlevan.nxdroid.core.util.WakeLockManager", "screenWakeLock" },
			{ "ch.dorlevan.nxdroid.core.util.WakeLockManager", "callWakeLock" },
			{ "ch.dorlevan.nxdroid.core.util.WakeLockManager", "cpuWakeLock" } };

	private static final String[] CORE_FLAGS = { "coreActive", "dozeActive", "passiveMode", "connected", "initialized",
			"noService", "radioOff", "roamingMode", "closing", "cleaningUp", "clientReady", "tickPending" };

	/** The NxConfig fields a run points at the stand-in; stop() gives them back their values. */
	private static final String[] CONFIG = { "ServerEndPoint", "AppKillersJSONUrl", "ConfigCodeLookupUrl" };

	/**
	 * The app keeps its engine, settings and trackers in static fields, which Robolectric does not
	 * reset between tests: they go back to their state before any run.
	 */
	static void resetStatics() throws Exception {
		for (String[] f : SINGLETONS) {
			setStatic(Class.forName(f[0]), f[1], null);
		}
		Class<?> holder = Class.forName("ch.dorlevan.nxdroid.app.AppSettings$SingletonHolder");
		Field instance = holder.getDeclaredField("INSTANCE");
		instance.setAccessible(true);
		Object settings = instance.get(null);
		settings.getClass().getField("prefs").set(settings, null);
		for (String flag : CORE_FLAGS) {
			setStatic(NxCore.class, flag, false);
		}
		NxCore.shuttingDown.set(false);
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}

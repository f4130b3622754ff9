package ch.dorlevan.nxdroid.lib;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.Config;
import ch.dorlevan.nxdroid.lib.events.listener.InitializationListener;
import ch.dorlevan.util.SntpTimeClient;
import stub.server.MeasurementServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * One run of the app's engine for a test, the way the app starts it: a device with a SIM whose
 * user accepted the EULA, NxDroid.initialize from an activity, the monitoring service the
 * initializer starts, all beside the measurement server's stand-in on this machine. It also
 * clears the engine's singletons, which outlive Robolectric's per-test application.
 */
public final class EngineRun {

	public static final String DEVICE_ID = "356938035643809";
	public static final String IMSI = "736020123456789";

	public final MeasurementServer server = new MeasurementServer(0, 0);
	public final Application app = RuntimeEnvironment.getApplication();
	public final List<String> initialization = new ArrayList<String>();
	/** The services the app asked the system to start. */
	public final List<Intent> started = new ArrayList<Intent>();

	private final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();
	private final String endPoint = NxConfig.ServerEndPoint;
	private final String appKillers = NxConfig.AppKillersJSONUrl;
	private final String codeLookup = NxConfig.ConfigCodeLookupUrl;
	private final String timeServer = SntpTimeClient.timeServer;

	/** Starts the stand-in and points the app at it (before the engine starts). */
	public EngineRun() throws IOException {
		clearSingletons();
		server.start();
		NxConfig.ServerEndPoint = server.serverEndPoint();
		NxConfig.AppKillersJSONUrl = server.taskKillersUrl();
		NxConfig.ConfigCodeLookupUrl = server.configCodeLookupUrl();
		// no time server on this machine: the engine's time sync fails and it goes on without
		SntpTimeClient.timeServer = "127.0.0.1";
		ShadowApplication host = shadowOf(app);
		host.grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setDeviceId(DEVICE_ID);
		phone.setSubscriberId(IMSI);
		phone.setSimState(TelephonyManager.SIM_STATE_READY);
		phone.setSimOperator("73602");
		phone.setNetworkOperator("73602");
		// the wizard's EULA button: background monitoring on
		Settings.setBackgroundMonitoring(true, app);
	}

	/** NxDroid.initialize from an activity, then the services it started; true once it reported success. */
	public boolean initialize() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NxDroid.initialize(activity, new InitializationListener() {
			@Override
			public void onSuccessfulInitialization(NxDroid nxDroid) {
				synchronized (initialization) {
					initialization.add(nxDroid == NxDroid.sharedInstance() ? "success" : "success with another NxDroid");
				}
			}

			@Override
			public void onFailedInitialization() {
				synchronized (initialization) {
					initialization.add("failure");
				}
			}
		});
		startServices();
		return await(10, () -> {
			synchronized (initialization) {
				return initialization.contains("success");
			}
		});
	}

	/** Creates and starts the services the app asked the system to start, as the system would. */
	@SuppressWarnings("unchecked")
	public List<Intent> startServices() throws ClassNotFoundException {
		List<Intent> now = new ArrayList<Intent>();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			now.add(intent);
			started.add(intent);
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			services.add(Robolectric.buildService(type, intent).create().startCommand(0, services.size() + 1));
		}
		return now;
	}

	/** Another start of the running services, as when the app starts them again. */
	public void startAgain() {
		for (ServiceController<? extends Service> service : services) {
			service.startCommand(0, services.size() + 1);
		}
	}

	/**
	 * Lets the app run until the condition holds (at most the given seconds): its background
	 * threads run for real, its main looper and clock move on 1 s each quarter second.
	 */
	public boolean await(int seconds, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < seconds * 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			if (Boolean.TRUE.equals(condition.call())) {
				return true;
			}
			Thread.sleep(250);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return Boolean.TRUE.equals(condition.call());
	}

	/** Lets the app run for the given seconds. */
	public void runFor(int seconds) throws Exception {
		await(seconds, () -> false);
	}

	/** Waits until the app registered with the stand-in (its client is Registered). */
	public boolean awaitRegistered(int seconds) throws Exception {
		return await(seconds, () -> {
			Client client = client();
			return client != null && client.getStatus() == Client.Status.Registered;
		});
	}

	public Client client() {
		NxCore core = NxCore.getInstance();
		return core == null ? null : core.persistence.clientRegistry.getCurrentClient();
	}

	public Config config() {
		return NxCore.getInstance().persistence.configCache.getConfig(client().getInstallId());
	}

	/** Stops the services, the stand-in and the engine's threads, and restores the settings. */
	public void stop() {
		for (ServiceController<? extends Service> service : services) {
			try {
				service.destroy();
			} catch (RuntimeException e) {
				// a service that failed to set up leaves less to stop
			}
		}
		server.stop();
		NxConfig.ServerEndPoint = endPoint;
		NxConfig.AppKillersJSONUrl = appKillers;
		NxConfig.ConfigCodeLookupUrl = codeLookup;
		SntpTimeClient.timeServer = timeServer;
		clearSingletons();
	}

	/** The engine's process-wide state, back to what a new process has. */
	static void clearSingletons() {
		clear("ch.dorlevan.nxdroid.core.NxCore", "instance", "coreActive", "dozeActive", "passiveMode", "connected",
				"initialized", "noService", "radioOff", "roamingMode", "closing", "cleaningUp", "clientReady", "tickPending");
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
		try {
			Class<?> holder = Class.forName("ch.dorlevan.nxdroid.app.AppSettings$SingletonHolder");
			Field instance = holder.getDeclaredField("INSTANCE");
			instance.setAccessible(true);
			Object settings = instance.get(null);
			settings.getClass().getField("prefs").set(settings, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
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

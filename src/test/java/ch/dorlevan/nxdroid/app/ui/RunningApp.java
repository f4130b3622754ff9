package ch.dorlevan.nxdroid.app.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import ch.dorlevan.nxdroid.app.NxDroidApp;
import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.events.listener.InitializationListener;
import ch.dorlevan.nxdroid.lib.service.NxDroidService;
import stub.server.MeasurementServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as its screens find it: a device with a SIM and the permissions the app asks for, the
 * EULA accepted, the engine started as MainActivity starts it (NxDroid.initialize, then the service
 * it started, created from its intent) and registered with the measurement server's stand-in on
 * this machine, and the application flagged initialized as MainActivity flags it. The server's
 * stand-in also serves the page the connectivity test fetches. stop() destroys the service and
 * clears the static state that outlives a test.
 */
public final class RunningApp {

	public static final String IMSI = "736020123456789";

	public final MeasurementServer server;
	public final NxDroidApp app;
	public NxCore core;
	private ServiceController<NxDroidService> service;
	private final String savedEndPoint = NxConfig.ServerEndPoint;
	private final String savedKillersUrl = NxConfig.AppKillersJSONUrl;
	private final String savedCodeLookupUrl = NxConfig.ConfigCodeLookupUrl;
	private final String savedInternetCheckUrl = NxConfig.InternetCheckUrl;

	/** Holds the server; configure it, then call start(). */
	public RunningApp() throws Exception {
		clearStatics();
		server = new MeasurementServer(0, 0).start();
		NxConfig.ServerEndPoint = server.serverEndPoint();
		NxConfig.AppKillersJSONUrl = server.taskKillersUrl();
		NxConfig.ConfigCodeLookupUrl = server.configCodeLookupUrl();
		server.serveFile("index.html", "<html><body>up</body></html>".getBytes("UTF-8"));
		NxConfig.InternetCheckUrl = server.fileUrl("index.html");
		app = (NxDroidApp) RuntimeEnvironment.getApplication();
		ShadowApplication host = shadowOf((Application) app);
		host.grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.ACCESS_FINE_LOCATION",
				"android.permission.ACCESS_COARSE_LOCATION");
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("356938035643809");
		shadowOf(telephony).setSubscriberId(IMSI);
		shadowOf(telephony).setSimOperator("73602");
		shadowOf(telephony).setNetworkOperator("73602");
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		app.getSharedPreferences("NxSettingsPrefs", 0).edit().putBoolean("eula_accepted", true).commit();
	}

	/** Starts the engine and waits until the installation is registered with the server. */
	public RunningApp start() throws Exception {
		final AtomicBoolean ready = new AtomicBoolean(false);
		NxDroid.initialize(app, new InitializationListener() {
			@Override
			public void onSuccessfulInitialization(NxDroid nxDroid) {
				ready.set(true);
			}

			@Override
			public void onFailedInitialization() {
			}
		});
		Intent started = shadowOf((Application) app).getNextStartedService();
		service = Robolectric.buildService(NxDroidService.class, started).create().startCommand(0, 1);
		waitFor("the engine reports its initialization", new Callable<Boolean>() {
			public Boolean call() {
				return ready.get();
			}
		});
		core = NxCore.getInstance();
		// registered, with the licence the server granted (QoE status) taken in
		waitFor("the installation is registered", new Callable<Boolean>() {
			public Boolean call() {
				Client client = core.persistence.clientRegistry.getCurrentClient();
				return client != null && client.getStatus() == Client.Status.Registered
						&& !core.coreTasks.serviceLogic.isLoaded()
						&& core.persistence.configCache.getConfig(client.getInstallId()).getQoeStatus() != null;
			}
		});
		app.initialized.set(true);
		return this;
	}

	/** How much faster than the wall clock the device clock runs while a test waits. */
	public static final int CLOCK_SPEED = 20;

	/**
	 * Polls the condition for up to 10 s. Meanwhile the device clock (which Robolectric keeps
	 * still) runs CLOCK_SPEED times as fast as the wall clock and the main looper runs what is due.
	 */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long start = System.nanoTime();
		long pumped = start;
		while (true) {
			long elapsedMs = (System.nanoTime() - pumped) / 1000000;
			pumped += elapsedMs * 1000000;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsedMs * CLOCK_SPEED));
			if (condition.call()) {
				return;
			}
			assertTrue(what, System.nanoTime() - start < 10000000000L);
			Thread.sleep(5);
		}
	}

	/** Creates, starts and resumes an activity from the intent the app sends. */
	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	public void stop() throws Exception {
		try {
			if (service != null) {
				service.destroy();
			}
			server.stop();
		} finally {
			NxConfig.ServerEndPoint = savedEndPoint;
			NxConfig.AppKillersJSONUrl = savedKillersUrl;
			NxConfig.ConfigCodeLookupUrl = savedCodeLookupUrl;
			NxConfig.InternetCheckUrl = savedInternetCheckUrl;
			clearStatics();
		}
	}

	/** The singletons that outlive a test: each test starts from a process without them. */
	public static void clearStatics() throws Exception {
		NxCore.instance = null;
		ch.dorlevan.nxdroid.core.state.ActiveState.instance = null;
		ch.dorlevan.nxdroid.core.state.PcapActiveState.instance = null;
		ch.dorlevan.nxdroid.wall.WallManager.instance = null;
		setStatic(NxDroid.class, "instance", null);
		setStatic(NxDroid.class, "initTask", null);
		setStatic(ch.dorlevan.nxdroid.wall.scheduling.CardRegistry.class, "instance", null);
		setStatic(ch.dorlevan.log.ToastPoster.class, "instance", null);
		setStatic(ch.dorlevan.nxdroid.core.state.PassiveStateBasic.class, "instance", null);
		setStatic(ch.dorlevan.nxdroid.core.state.PassiveStatePcap.class, "instance", null);
		setStatic(ch.dorlevan.nxdroid.core.SettingsStore.class, "prefs", null);
		setStatic(ch.dorlevan.nxdroid.core.service.location.LocationTracker2.class, "instance", null);
		setStatic(ch.dorlevan.nxdroid.core.service.location.GpsLocationTracker.class, "instance", null);
		setStatic(ch.dorlevan.nxdroid.core.service.location.NoopLocationProvider.class, "instance", null);
		setStatic(ch.dorlevan.nxdroid.app.notifications.AppNotifications.class, "instance", null);
		ch.dorlevan.nxdroid.app.AppSettings.getInstance(RuntimeEnvironment.getApplication()).prefs = null;
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}

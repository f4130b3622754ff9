package ch.dorlevan.nxdroid.app;

import android.app.Activity;
import android.app.Service;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ch.dorlevan.nxdroid.app.notifications.AppNotifications;
import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.service.location.GpsLocationTracker;
import ch.dorlevan.nxdroid.core.service.location.LocationTracker2;
import ch.dorlevan.nxdroid.core.service.location.NoopLocationProvider;
import ch.dorlevan.nxdroid.core.state.ActiveState;
import ch.dorlevan.nxdroid.core.state.PassiveStateBasic;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.wall.WallManager;
import stub.server.MeasurementServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app on a phone with a SIM, with the measurement server's stand-in on this machine as its
 * server. Plays the system's part: creates the services the app starts and lets the main thread run
 * what was posted. stop() destroys the services (which releases the engine) and clears the static
 * state that the app and the engine keep between tests.
 */
public final class RunningApp {

	static final long WAIT_MS = 20000;

	public final NxDroidApp app;
	public final ShadowApplication host;
	private final MeasurementServer server;
	private final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();
	private final String savedEndPoint = NxConfig.ServerEndPoint;
	private final String savedKillersUrl = NxConfig.AppKillersJSONUrl;
	private final String savedCodeLookupUrl = NxConfig.ConfigCodeLookupUrl;

	public RunningApp() throws Exception {
		clearStatics();
		server = new MeasurementServer(0, 0).start();
		NxConfig.ServerEndPoint = server.serverEndPoint();
		NxConfig.AppKillersJSONUrl = server.taskKillersUrl();
		NxConfig.ConfigCodeLookupUrl = server.configCodeLookupUrl();
		app = (NxDroidApp) RuntimeEnvironment.getApplication();
		host = shadowOf(app);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("356938035643809");
		shadowOf(telephony).setSubscriberId("736020123456789");
		shadowOf(telephony).setSimOperator("73602");
		shadowOf(telephony).setNetworkOperator("73602");
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
	}

	/** The user has allowed what the permissions screen asks for. */
	public RunningApp grantPermissions() {
		host.grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.ACCESS_FINE_LOCATION",
				"android.permission.ACCESS_COARSE_LOCATION");
		return this;
	}

	/** The first run is over: the EULA was accepted on the wizard. */
	public RunningApp eulaAccepted() {
		app.getSharedPreferences("NxSettingsPrefs", Context.MODE_PRIVATE).edit().putBoolean("eula_accepted", true).commit();
		return this;
	}

	/**
	 * Opens the main screen as the launcher path does and waits until NxDroid reports its
	 * initialization (the wall is then on the screen).
	 */
	public ActivityController<MainActivity> openMain() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> app.initialized.get());
		return main;
	}

	/** Creates an activity from the intent the app started it with. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> ActivityController<T> open(Intent intent) throws Exception {
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		settle();
		return controller;
	}

	/**
	 * Runs what was posted to the main thread (its clock goes on) and starts the services the app
	 * asked for: created on their first start, a running one gets the new start command.
	 */
	@SuppressWarnings("unchecked")
	public void settle() throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent started;
		while ((started = host.getNextStartedService()) != null) {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
			ServiceController<? extends Service> running = null;
			for (ServiceController<? extends Service> service : services) {
				if (service.get().getClass() == cls) {
					running = service;
				}
			}
			if (running == null) {
				services.add(Robolectric.buildService(cls, started).create().startCommand(0, 1));
			} else {
				running.withIntent(started).startCommand(0, services.size() + 1);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Waits (bounded) for work on the engine's threads, letting the main thread run meanwhile. */
	public void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + WAIT_MS;
		settle();
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			settle();
		}
	}

	public void stop() throws Exception {
		try {
			for (ServiceController<? extends Service> service : services) {
				service.destroy();
			}
			server.stop();
		} finally {
			NxConfig.ServerEndPoint = savedEndPoint;
			NxConfig.AppKillersJSONUrl = savedKillersUrl;
			NxConfig.ConfigCodeLookupUrl = savedCodeLookupUrl;
			clearStatics();
		}
	}

	/** The singletons that outlive a test: each test starts from a process without them. */
	public static void clearStatics() throws Exception {
		NxCore.instance = null;
		ActiveState.instance = null;
		WallManager.instance = null;
		setStatic(NxDroid.class, "instance", null);
		setStatic(PassiveStateBasic.class, "instance", null);
		setStatic(SettingsStore.class, "prefs", null);
		setStatic(LocationTracker2.class, "instance", null);
		setStatic(GpsLocationTracker.class, "instance", null);
		setStatic(NoopLocationProvider.class, "instance", null);
		setStatic(AppNotifications.class, "instance", null);
		// the app's settings singleton keeps the preferences of the process it was made in
		AppSettings.getInstance(RuntimeEnvironment.getApplication()).prefs = null;
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}

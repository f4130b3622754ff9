package ch.dorlevan.nxdroid.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.service.location.GpsLocationTracker;
import ch.dorlevan.nxdroid.core.service.location.LocationTracker2;
import ch.dorlevan.nxdroid.core.service.location.NoopLocationProvider;
import ch.dorlevan.nxdroid.core.state.ActiveState;
import ch.dorlevan.nxdroid.core.state.PassiveStateBasic;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.events.listener.InitializationListener;
import ch.dorlevan.nxdroid.lib.service.NxDroidService;
import ch.dorlevan.nxdroid.wall.WallManager;
import stub.server.MeasurementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the engine the way the app does: the device has a SIM and the permissions the app asks
 * for, NxDroid.initialize runs (as MainActivity calls it) and the service it starts is created
 * from the intent it sent; the engine is ready when the initialization listener hears of it. The
 * measurement server's stand-in on this machine is the server. stop() destroys the service (which
 * releases the core) and clears the static state the engine leaves behind.
 */
public final class StartedEngine {

	public static final String IMEI = "356938035643809";
	public static final String IMSI = "736020123456789";

	public final MeasurementServer server;
	public final NxCore core;
	private final ServiceController<NxDroidService> service;
	private final String savedEndPoint = NxConfig.ServerEndPoint;
	private final String savedKillersUrl = NxConfig.AppKillersJSONUrl;
	private final String savedCodeLookupUrl = NxConfig.ConfigCodeLookupUrl;

	private StartedEngine() throws Exception {
		clearStatics();
		server = new MeasurementServer(0, 0).start();
		NxConfig.ServerEndPoint = server.serverEndPoint();
		NxConfig.AppKillersJSONUrl = server.taskKillersUrl();
		NxConfig.ConfigCodeLookupUrl = server.configCodeLookupUrl();

		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication host = shadowOf(app);
		host.grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.ACCESS_FINE_LOCATION",
				"android.permission.ACCESS_COARSE_LOCATION");
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId(IMEI);
		shadowOf(telephony).setSubscriberId(IMSI);
		shadowOf(telephony).setSimOperator("73602");
		shadowOf(telephony).setNetworkOperator("73602");
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);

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
		Intent started = host.getNextStartedService();
		service = Robolectric.buildService(NxDroidService.class, started).create().startCommand(0, 1);
		long end = System.currentTimeMillis() + 10000;
		while (!ready.get() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("the engine reports its initialization", ready.get());
		core = NxCore.getInstance();
	}

	public static StartedEngine start() throws Exception {
		return new StartedEngine();
	}

	/**
	 * Registers the installation with the server as the engine does when its configuration is due:
	 * the refresh check finds the (never loaded) configuration expired and the app asks for a
	 * refresh; returns once the server communication has ended with the client registered.
	 */
	public Client registerClient() throws Exception {
		core.coreTasks.serviceLogic.shouldRefreshConfig();
		NxDroid.sharedInstance().refreshConfig();
		long end = System.currentTimeMillis() + 10000;
		Client client = core.persistence.clientRegistry.getCurrentClient();
		while ((client.getStatus() != Client.Status.Registered || core.coreTasks.serviceLogic.isLoaded())
				&& System.currentTimeMillis() < end) {
			Thread.sleep(20);
			client = core.persistence.clientRegistry.getCurrentClient();
		}
		assertEquals(Client.Status.Registered, client.getStatus());
		assertFalse("the server communication has ended", core.coreTasks.serviceLogic.isLoaded());
		return client;
	}

	public void stop() throws Exception {
		try {
			service.destroy();
			server.stop();
		} finally {
			NxConfig.ServerEndPoint = savedEndPoint;
			NxConfig.AppKillersJSONUrl = savedKillersUrl;
			NxConfig.ConfigCodeLookupUrl = savedCodeLookupUrl;
			clearStatics();
		}
	}

	/** The singletons that outlive a test: each new test starts from a process without them. */
	private static void clearStatics() throws Exception {
		NxCore.instance = null;
		ActiveState.instance = null;
		WallManager.instance = null;
		setStatic(NxDroid.class, "instance", null);
		setStatic(PassiveStateBasic.class, "instance", null);
		setStatic(SettingsStore.class, "prefs", null);
		setStatic(LocationTracker2.class, "instance", null);
		setStatic(GpsLocationTracker.class, "instance", null);
		setStatic(NoopLocationProvider.class, "instance", null);
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}

package ch.dorlevan.nxdroid.app.ui.speedtest;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import bo.com.viva.velocimetro.R;
import ch.dorlevan.nxdroid.app.MainActivity;
import ch.dorlevan.nxdroid.app.NxDroidApp;
import ch.dorlevan.nxdroid.app.notifications.AppNotifications;
import ch.dorlevan.nxdroid.app.ui.speedtest.test.JobListFragment;
import ch.dorlevan.nxdroid.app.ui.speedtest.test.MainTestFragment;
import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.service.location.GpsLocationTracker;
import ch.dorlevan.nxdroid.core.service.location.LocationTracker2;
import ch.dorlevan.nxdroid.core.service.location.NoopLocationProvider;
import ch.dorlevan.nxdroid.core.state.ActiveState;
import ch.dorlevan.nxdroid.core.state.PassiveStateBasic;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.reports.CycleReport;
import ch.dorlevan.nxdroid.lib.reports.TaskReport;
import ch.dorlevan.nxdroid.lib.test.Job;
import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.util.SntpTimeClient;
import stub.server.JobSpecs;
import stub.server.MeasurementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the speed-test screens: a phone with a SIM and the permissions the app
 * asks for, on LTE, the measurement server's stand-in on this machine handing out one speed test (a UDP
 * latency exchange with its echo peer, an HTTP download of a file it serves and an HTTP upload to
 * it), the main screen as the README's start reaches it (the engine's service created from the
 * intent the app sent) and the speed-test section opened from the drawer. Time passes for the app
 * as it passes for the test: the main looper's clock follows the wall clock.
 */
public final class SpeedTestSession {

	public static final int JOB_ID = 7;
	public static final String JOB_NAME = "Speed";
	public static final int DOWNLOAD_BYTES = 16 * 1024 * 1024;
	public static final int UPLOAD_BYTES = 4 * 1024 * 1024;
	public static final int UDP_PACKETS = 10;

	public final MeasurementServer server;
	public final NxDroidApp app;
	private final ShadowApplication host;
	private final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();
	private final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();
	private final String savedEndPoint = NxConfig.ServerEndPoint;
	private final String savedKillersUrl = NxConfig.AppKillersJSONUrl;
	private final String savedCodeLookupUrl = NxConfig.ConfigCodeLookupUrl;
	private final String savedTimeServer = SntpTimeClient.timeServer;
	private long clock = System.nanoTime();
	private MainActivity main;

	private SpeedTestSession() throws Exception {
		clearStatics();
		server = new MeasurementServer(0, 0).start();
		server.serveFile("down.bin", new byte[DOWNLOAD_BYTES]);
		server.addJob(JOB_ID, JobSpecs.spec(JOB_ID, JOB_NAME, 60, null,
				JobSpecs.udp(server.udpHost(), server.udpPort(), UDP_PACKETS, 64, 50, 1000),
				JobSpecs.httpDownload(server.fileUrl("down.bin")),
				JobSpecs.httpUpload(server.fileUrl("up.bin"), UPLOAD_BYTES)));
		NxConfig.ServerEndPoint = server.serverEndPoint();
		NxConfig.AppKillersJSONUrl = server.taskKillersUrl();
		NxConfig.ConfigCodeLookupUrl = server.configCodeLookupUrl();
		// the engine's time sync asks this machine (nothing answers there: the time stays unsynced)
		SntpTimeClient.timeServer = server.pingHost();

		Application application = RuntimeEnvironment.getApplication();
		app = (NxDroidApp) application;
		host = shadowOf(application);
		host.grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.ACCESS_FINE_LOCATION",
				"android.permission.ACCESS_COARSE_LOCATION");
		TelephonyManager telephony = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("356938035643809");
		shadowOf(telephony).setSubscriberId("736020123456789");
		shadowOf(telephony).setSimOperator("73602");
		shadowOf(telephony).setNetworkOperator("73602");
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
	}

	/**
	 * Opens the main screen (the EULA was accepted before) and waits until the engine is
	 * initialized and has fetched the server's job list.
	 */
	public static SpeedTestSession start() throws Exception {
		SpeedTestSession session = new SpeedTestSession();
		session.main = session.launch(MainActivity.class, null);
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end
				&& !(session.app.initialized.get() && NxDroid.sharedInstance().getClientJobs().size() > 0)) {
			session.pump();
		}
		assertTrue("the engine reports its initialization to the main screen", session.app.initialized.get());
		List<Job> jobs = NxDroid.sharedInstance().getClientJobs();
		assertEquals("the server's job reaches the client", 1, jobs.size());
		return session;
	}

	/** The drawer's speed-test entry, and the activity it starts. */
	public SpeedTestActivity openSpeedTest() throws Exception {
		NavigationView drawer = (NavigationView) main.findViewById(R.id.navigation_drawer);
		drawer.getMenu().performIdentifierAction(R.id.drawer_speedtest, 0);
		Intent intent = host.getNextStartedActivity();
		assertNotNull("the drawer entry starts an activity", intent);
		assertEquals(SpeedTestActivity.class.getName(), intent.getComponent().getClassName());
		SpeedTestActivity screen = launch(SpeedTestActivity.class, intent);
		pump();
		return screen;
	}

	/** Starts an activity from the intent the app sent, as the system would. */
	public <A extends android.app.Activity> A launch(Class<A> cls, Intent intent) throws Exception {
		ActivityController<A> controller = Robolectric.buildActivity(cls, intent).setup();
		activities.add(controller);
		pump();
		return controller.get();
	}

	public Intent nextStartedActivity() {
		return host.getNextStartedActivity();
	}

	/** The speed-test tab's job list, as MainTestFragment shows it first. */
	public static JobListFragment jobList(SpeedTestActivity screen) {
		MainTestFragment main = (MainTestFragment) screen.getSupportFragmentManager().getFragments().get(0);
		for (Fragment child : main.getChildFragmentManager().getFragments()) {
			if (child instanceof JobListFragment) {
				return (JobListFragment) child;
			}
		}
		fail("the speed-test tab shows the job list");
		return null;
	}

	/**
	 * The user taps the job's row; returns once the job has run and the screen has settled (the
	 * job's results are stored and the posted updates have run).
	 */
	public void runJobFromList(SpeedTestActivity screen) throws Exception {
		ListView list = jobList(screen).getListView();
		assertEquals("one job is listed", 1, list.getCount());
		list.getChildAt(0).findViewById(R.id.RowContainer).performClick();
		awaitStoredJobs(1);
	}

	/**
	 * Waits until a job has run, the given number of job results is stored and the engine is
	 * ready for the next job, then settles.
	 */
	public void awaitStoredJobs(int count) throws Exception {
		boolean started = false;
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			pump();
			if (NxDroid.sharedInstance().getRunningJob() != null) {
				started = true;
			} else if (started && CycleReport.findAll(50).size() >= count
					&& NxCore.getInstance().services.jobExecutor.isIdle()) {
				break;
			}
		}
		assertTrue("the job ran", started);
		assertEquals("the job ended and was stored", count, CycleReport.findAll(50).size());
		settle();
	}

	/** Lets the posted work and the loaders of the screens run. */
	public void settle() throws Exception {
		long end = System.currentTimeMillis() + 500;
		while (System.currentTimeMillis() < end) {
			pump();
		}
	}

	/** The one stored result of the job. */
	public static CycleReport storedCycle() {
		List<CycleReport> cycles = CycleReport.findAll(50);
		assertEquals(1, cycles.size());
		return cycles.get(0);
	}

	/** The latest stored result. */
	public static CycleReport latestCycle() {
		CycleReport latest = null;
		for (CycleReport cycle : CycleReport.findAll(50)) {
			if (latest == null || cycle.getTimestamp() > latest.getTimestamp()) {
				latest = cycle;
			}
		}
		assertNotNull(latest);
		return latest;
	}

	/** The stored task report of the given kind (direction null for latency). */
	public static TaskReport storedTask(CycleReport cycle, ch.dorlevan.nxdroid.lib.Types.TaskType type,
			ch.dorlevan.nxdroid.lib.Types.NetDirection direction) {
		for (TaskReport report : cycle.getTaskReportList()) {
			if (report.getType() == type && (direction == null || report.getNetDirection() == direction)) {
				return report;
			}
		}
		fail("no stored " + type + " " + direction + " report");
		return null;
	}

	/** A result box's text for a rate: above 1 Mbps in Mbps with two decimals, else in kbps. */
	public static String boxThroughput(Context context, int bitsPerSecond) {
		float mbps = bitsPerSecond / 1000000f;
		return mbps > 1f ? String.format(context.getString(R.string.mbps_format), mbps)
				: String.format(context.getString(R.string.kbps_format), bitsPerSecond / 1000f);
	}

	/**
	 * One step of the host: the main looper's clock moves on by the wall-clock time since the last
	 * step (running what is due), and a service the app started is created.
	 */
	public void pump() throws Exception {
		long ms = (System.nanoTime() - clock) / 1000000;
		if (ms > 0) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
			clock += ms * 1000000;
		} else {
			shadowOf(Looper.getMainLooper()).idle();
		}
		Intent service = host.getNextStartedService();
		if (service != null) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
			services.add(Robolectric.buildService(cls, service).create().startCommand(0, 1));
		}
		Thread.sleep(2);
	}

	public void stop() throws Exception {
		try {
			for (int i = activities.size() - 1; i >= 0; i--) {
				activities.get(i).pause().stop().destroy();
			}
			for (ServiceController<? extends Service> service : services) {
				service.destroy();
			}
			server.stop();
		} finally {
			NxConfig.ServerEndPoint = savedEndPoint;
			NxConfig.AppKillersJSONUrl = savedKillersUrl;
			NxConfig.ConfigCodeLookupUrl = savedCodeLookupUrl;
			SntpTimeClient.timeServer = savedTimeServer;
			clearStatics();
		}
	}

	/** The singletons that outlive a test: each test starts from a process without them. */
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
		setStatic(AppNotifications.class, "instance", null);
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}

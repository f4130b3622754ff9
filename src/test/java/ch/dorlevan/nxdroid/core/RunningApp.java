package ch.dorlevan.nxdroid.core;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.events.listener.InitializationListener;
import ch.dorlevan.nxdroid.lib.events.listener.JobExecutionListener;
import ch.dorlevan.nxdroid.lib.reports.TaskReport;
import ch.dorlevan.nxdroid.lib.test.Job;
import stub.server.MeasurementServer;

/**
 * The app's engine running as on a phone, started the way the app starts it: NxDroid.initialize,
 * then the services the app starts (NxDroidService sets up NxCore, which registers at the
 * measurement server's stand-in and fetches the jobs it hands out). The phone has an IMEI and
 * the phone permission granted.
 * <p>
 * Robolectric keeps the device clock (SystemClock) still; while the test waits, it runs
 * CLOCK_SPEED times faster than the wall clock. The core then ticks once a wall second with
 * whole seconds of device time between ticks, and a transfer from this machine measures a rate
 * a phone could see.
 */
public final class RunningApp {
	public static final int CLOCK_SPEED = 20;

	/** What the app keeps for the life of its process (class, static field); a new process starts without them. */
	private static final String[][] SINGLETONS = {
			{ "ch.dorlevan.nxdroid.core.NxCore", "instance" },
			{ "ch.dorlevan.nxdroid.lib.NxDroid", "instance" },
			{ "ch.dorlevan.nxdroid.lib.NxDroid", "initTask" },
			{ "ch.dorlevan.nxdroid.core.SettingsStore", "prefs" },
			{ "ch.dorlevan.nxdroid.core.state.PassiveStateBasic", "instance" },
			{ "ch.dorlevan.nxdroid.core.state.PassiveStatePcap", "instance" },
			{ "ch.dorlevan.nxdroid.core.state.ActiveState", "instance" },
			{ "ch.dorlevan.nxdroid.core.state.PcapActiveState", "instance" },
			{ "ch.dorlevan.nxdroid.core.service.location.GpsLocationTracker", "instance" },
			{ "ch.dorlevan.nxdroid.core.service.location.LocationTracker2", "instance" },
			{ "ch.dorlevan.nxdroid.core.service.location.NoopLocationProvider", "instance" },
			{ "ch.dorlevan.nxdroid.wall.WallManager", "instance" },
			{ "ch.dorlevan.nxdroid.wall.scheduling.CardRegistry", "instance" },
			{ "ch.dorlevan.nxdroid.app.notifications.AppNotifications", "instance" },
			{ "ch.dorlevan.log.ToastPoster", "instance" } };

	public final MeasurementServer server;
	public final Application app;
	private final ShadowApplication host;
	private final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();
	private final String[] savedConfig = { NxConfig.ServerEndPoint, NxConfig.AppKillersJSONUrl, NxConfig.ConfigCodeLookupUrl };
	private volatile boolean initialized;
	private long lastPump = System.nanoTime();

	private RunningApp(MeasurementServer server) {
		this.server = server;
		this.app = RuntimeEnvironment.getApplication();
		this.host = shadowOf(app);
	}

	/** Points the app at the started server, starts it and waits until its service has started. */
	public static RunningApp start(MeasurementServer server) {
		RunningApp running = new RunningApp(server);
		NxConfig.ServerEndPoint = server.serverEndPoint();
		NxConfig.AppKillersJSONUrl = server.taskKillersUrl();
		NxConfig.ConfigCodeLookupUrl = server.configCodeLookupUrl();
		running.host.grantPermissions("android.permission.READ_PHONE_STATE");
		shadowOf(running.telephony()).setDeviceId("356938035643809");
		NxDroid.initialize(running.app, new InitializationListener() {
			@Override
			public void onSuccessfulInitialization(NxDroid nxDroid) {
				running.initialized = true;
			}

			@Override
			public void onFailedInitialization() {
			}
		});
		running.await("the service to start", 15000, () -> running.initialized);
		return running;
	}

	public TelephonyManager telephony() {
		return (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** Runs what the app posted to the main thread, moves the device clock on and starts the services the app asked for. */
	public void pump() {
		long elapsedMs = (System.nanoTime() - lastPump) / 1000000;
		if (elapsedMs > 0) {
			lastPump += elapsedMs * 1000000;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsedMs * CLOCK_SPEED));
		} else {
			shadowOf(Looper.getMainLooper()).idle();
		}
		Intent started;
		while ((started = host.getNextStartedService()) != null) {
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
				services.add(Robolectric.buildService(cls, started).create().startCommand(0, 1));
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Lets the app run until the condition holds; fails after timeoutMs of wall time. */
	public void await(String what, long timeoutMs, BooleanSupplier condition) {
		long end = System.nanoTime() + timeoutMs * 1000000;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				fail("Timed out waiting for " + what);
			}
			pump();
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Waits until the app has fetched the job from the server and answers it as the app lists it. */
	public Job awaitJob(int jobId) {
		final Job[] found = new Job[1];
		await("job " + jobId + " from the server", 15000, () -> {
			for (Job job : NxDroid.sharedInstance().getClientJobs()) {
				if (job.getJobId().intValue() == jobId) {
					found[0] = job;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Runs the job as the user starts it (NxDroid.run) and waits until it has ended. */
	public JobRun runJob(int jobId) {
		JobRun run = new JobRun();
		NxDroid nxDroid = NxDroid.sharedInstance();
		nxDroid.addJobExecutionListener(run);
		assertTrue("job " + jobId + " started", nxDroid.run(awaitJob(jobId)));
		await("job " + jobId + " to end", 30000, () -> run.ended);
		return run;
	}

	/** What a running job reports to the app. */
	public final class JobRun extends JobExecutionListener {
		private final List<TaskReport> reports = new CopyOnWriteArrayList<TaskReport>();
		private volatile boolean ended;

		@Override
		public void onTaskResult(TaskReport report) {
			reports.add(report);
		}

		@Override
		public void onJobEndedWithJobProgress(float jobProgress, float repetitionProgress) {
			ended = true;
		}

		/** The reports of the job's tasks, once there are as many as expected. */
		public List<TaskReport> awaitReports(int count) {
			await(count + " task reports", 10000, () -> reports.size() >= count);
			return new ArrayList<TaskReport>(reports);
		}
	}

	/** The rows of a table of the job sessions' databases, once there are as many as expected. */
	public List<ContentValues> awaitJobRows(String table, int count) {
		await(count + " rows in " + table, 10000, () -> jobRows(table).size() >= count);
		return jobRows(table);
	}

	/** The rows of a table in the databases of the job sessions (job_*.sqlite), each as column name to value. */
	public List<ContentValues> jobRows(String table) {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		File dir = app.getDatabasePath("x").getParentFile();
		String[] names = dir.list();
		if (names == null) {
			return rows;
		}
		for (String name : names) {
			if (!name.startsWith("job_") || !name.endsWith(".sqlite")) {
				continue;
			}
			try {
				SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(dir, name).getPath(), null, SQLiteDatabase.OPEN_READONLY);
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
		return rows;
	}

	/** Stops the app's services as the system would, and resets what the app keeps in static fields. */
	public void stop() {
		try {
			for (ServiceController<? extends Service> service : services) {
				service.destroy();
			}
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			for (String[] singleton : SINGLETONS) {
				resetStatic(singleton[0], singleton[1]);
			}
			NxConfig.ServerEndPoint = savedConfig[0];
			NxConfig.AppKillersJSONUrl = savedConfig[1];
			NxConfig.ConfigCodeLookupUrl = savedConfig[2];
			server.stop();
		}
	}

	private static void resetStatic(String cls, String field) {
		try {
			Field f = Class.forName(cls).getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}

package ch.dorlevan.nxdroid.app.ui.speedtest;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import java.util.List;

import bo.com.viva.velocimetro.R;
import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.app.MainActivity;
import ch.dorlevan.nxdroid.app.ui.speedtest.test.JobListFragment;
import ch.dorlevan.nxdroid.app.ui.speedtest.test.MainTestFragment;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.reports.CycleReport;
import ch.dorlevan.nxdroid.lib.reports.TaskReport;
import ch.dorlevan.nxdroid.lib.test.Job;
import stub.server.JobSpecs;
import stub.server.MeasurementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * The speed-test screens over the engine (EngineRun): a phone on LTE, the measurement server's
 * stand-in handing out one speed test (a UDP latency exchange with its echo peer, an HTTP download
 * of a file it serves and an HTTP upload to it), the main screen as the README's start reaches it
 * and the speed-test section opened from the drawer. The device clock follows the wall clock.
 */
public final class SpeedTestSession {

	public static final int JOB_ID = 7;
	public static final String JOB_NAME = "Speed";
	public static final int DOWNLOAD_BYTES = 16 * 1024 * 1024;
	public static final int UPLOAD_BYTES = 4 * 1024 * 1024;
	public static final int UDP_PACKETS = 10;

	public final EngineRun run;
	public final MeasurementServer server;
	private final MainActivity main;

	private SpeedTestSession(EngineRun run) throws Exception {
		this.run = run;
		this.server = run.server;
		// time passes for the app as it passes for the test: the job's tasks keep their own seconds
		run.clockSpeed = 1;
		server.serveFile("down.bin", new byte[DOWNLOAD_BYTES]);
		server.addJob(JOB_ID, JobSpecs.spec(JOB_ID, JOB_NAME, 60, null,
				JobSpecs.udp(server.udpHost(), server.udpPort(), UDP_PACKETS, 64, 50, 1000),
				JobSpecs.httpDownload(server.fileUrl("down.bin")),
				JobSpecs.httpUpload(server.fileUrl("up.bin"), UPLOAD_BYTES)));
		run.phone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		main = run.openMain().get();
	}

	/** Opens the main screen and waits until the engine has fetched the server's job list. */
	public static SpeedTestSession start(EngineRun run) throws Exception {
		SpeedTestSession session = new SpeedTestSession(run);
		List<Job> jobs = session.run.waitFor("the server's job list", () -> {
			List<Job> list = NxDroid.sharedInstance().getClientJobs();
			return list.isEmpty() ? null : list;
		});
		assertEquals("the server's job reaches the client", 1, jobs.size());
		return session;
	}

	/** The drawer's speed-test entry, and the activity it starts. */
	public SpeedTestActivity openSpeedTest() throws Exception {
		NavigationView drawer = (NavigationView) main.findViewById(R.id.navigation_drawer);
		drawer.getMenu().performIdentifierAction(R.id.drawer_speedtest, 0);
		Intent intent = run.host.getNextStartedActivity();
		assertNotNull("the drawer entry starts an activity", intent);
		assertEquals(SpeedTestActivity.class.getName(), intent.getComponent().getClassName());
		return run.open(intent);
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
	 * Waits until the given number of job results is stored and the engine is ready for the next
	 * job, then settles.
	 */
	public void awaitStoredJobs(final int count) throws Exception {
		run.waitFor(count + " stored job results", () -> CycleReport.findAll(50).size() >= count
				&& NxDroid.sharedInstance().getRunningJob() == null && NxCore.getInstance().services.jobExecutor.isIdle());
		assertEquals("the job ended and was stored", count, CycleReport.findAll(50).size());
		settle();
	}

	/** Lets the posted work and the loaders of the screens run. */
	public void settle() throws Exception {
		run.runFor(500);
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
}

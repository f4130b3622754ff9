package ch.dorlevan.nxdroid.app.ui.speedtest.test;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

import bo.com.viva.velocimetro.R;
import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.app.ui.speedtest.SpeedTestActivity;
import ch.dorlevan.nxdroid.app.ui.speedtest.SpeedTestSession;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.lib.Types.NetDirection;
import ch.dorlevan.nxdroid.lib.Types.TaskType;
import ch.dorlevan.nxdroid.lib.reports.CycleReport;
import ch.dorlevan.nxdroid.lib.reports.TaskReport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The speed-test tab as the drawer opens it: tapping the server's job in the list runs it against
 * the measurement server's stand-in, and the execution screen's result boxes show the latency,
 * download and upload the engine measured and stored for it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTestFragmentTest {

	@Rule
	public final EngineRun run = new EngineRun();

	@Test
	public void aJobStartedFromTheListShowsItsLatencyDownloadAndUploadInTheResultBoxes() throws Exception {
		SpeedTestSession session = SpeedTestSession.start(run);
		SpeedTestActivity screen = session.openSpeedTest();
		// the first run after start: the user taps the job while the engine's tick has passed its job
		// log (which opens a job's session) and is still logging before it moves the job on, as the
		// first tick after start does for seconds
		synchronized (NxCore.getInstance().coreTasks.recorder) {
			run.waitFor("the tick waits to log", () -> tickWaitsToLog());
			SpeedTestSession.jobList(screen).getListView().getChildAt(0).findViewById(R.id.RowContainer).performClick();
			session.settle();
		}
		session.awaitStoredJobs(1);

		// the job really went to the server's stand-in
		assertEquals(SpeedTestSession.UDP_PACKETS, session.server.udpPeer().received());
		assertEquals(SpeedTestSession.UPLOAD_BYTES, session.server.receivedFile("up.bin").size);

		// the execution screen took the list's place and reached its finished layout
		MainTestFragment main = (MainTestFragment) screen.getSupportFragmentManager().getFragments().get(0);
		JobExecutionFragment execution = (JobExecutionFragment) main.getChildFragmentManager()
				.findFragmentByTag("JobExecutionFragment");
		assertNotNull("the execution screen is shown", execution);
		View view = execution.getView();
		assertEquals(View.VISIBLE, view.findViewById(R.id.Restart).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.Stop).getVisibility());

		// one box per measure, each showing the stored result of its task
		CycleReport cycle = SpeedTestSession.storedCycle();
		TaskReport latency = SpeedTestSession.storedTask(cycle, TaskType.Udp, null);
		TaskReport download = SpeedTestSession.storedTask(cycle, TaskType.Http, NetDirection.Download);
		TaskReport upload = SpeedTestSession.storedTask(cycle, TaskType.Http, NetDirection.Upload);
		assertTrue(latency.getSuccessfulRepetitions() > 0);
		assertTrue("the download was measured", download.getAverage() > 0);
		assertTrue("the upload was measured", upload.getAverage() > 0);

		ViewGroup boxes = (ViewGroup) view.findViewById(R.id.AverageContainer);
		assertEquals(3, boxes.getChildCount());
		assertBox(boxes.getChildAt(0), screen.getString(R.string.latency),
				String.format(screen.getString(R.string.msec_format), latency.getAverage()));
		assertBox(boxes.getChildAt(1), screen.getString(R.string.download),
				SpeedTestSession.boxThroughput(screen, download.getAverage()));
		assertBox(boxes.getChildAt(2), screen.getString(R.string.upload),
				SpeedTestSession.boxThroughput(screen, upload.getAverage()));
	}

	private static boolean tickWaitsToLog() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey().getName().equals("CoreTick") && thread.getKey().getState() == Thread.State.BLOCKED
					&& Arrays.toString(thread.getValue()).contains("logKpis")) {
				return true;
			}
		}
		return false;
	}

	static void assertBox(View box, String header, String footer) {
		assertEquals(header, ((TextView) box.findViewById(R.id.Header)).getText().toString());
		TextView footerView = (TextView) box.findViewById(R.id.Footer);
		assertEquals(View.VISIBLE, footerView.getVisibility());
		assertEquals(header + " box", footer, footerView.getText().toString());
		// the footer replaces the spinning image of the running task
		assertEquals(View.GONE, box.findViewById(R.id.Image).getVisibility());
	}
}

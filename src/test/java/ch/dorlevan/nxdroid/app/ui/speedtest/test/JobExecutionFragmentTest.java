package ch.dorlevan.nxdroid.app.ui.speedtest.test;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bo.com.viva.velocimetro.R;
import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.app.ui.speedtest.SpeedTestActivity;
import ch.dorlevan.nxdroid.app.ui.speedtest.SpeedTestSession;
import ch.dorlevan.nxdroid.lib.Types.NetDirection;
import ch.dorlevan.nxdroid.lib.Types.TaskType;
import ch.dorlevan.nxdroid.lib.reports.CycleReport;
import ch.dorlevan.nxdroid.lib.reports.TaskReport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The execution screen when a task fails: its box shows "---" while the others show their
 * results, and the restart button runs the job again into fresh boxes.
 */
@RunWith(RobolectricTestRunner.class)
public class JobExecutionFragmentTest {

	@Rule
	public final EngineRun run = new EngineRun();

	@Test
	public void aFailedTaskShowsDashesAndRestartRunsTheJobAgain() throws Exception {
		SpeedTestSession session = SpeedTestSession.start(run);
		// the server refuses the first upload
		session.server.failNext("/files/up.bin", 500, null);
		SpeedTestActivity screen = session.openSpeedTest();
		session.runJobFromList(screen);

		CycleReport first = SpeedTestSession.storedCycle();
		TaskReport failed = SpeedTestSession.storedTask(first, TaskType.Http, NetDirection.Upload);
		assertEquals(Integer.valueOf(0), failed.getSuccessfulRepetitions());
		TaskReport download = SpeedTestSession.storedTask(first, TaskType.Http, NetDirection.Download);

		MainTestFragment main = (MainTestFragment) screen.getSupportFragmentManager().getFragments().get(0);
		JobExecutionFragment execution = (JobExecutionFragment) main.getChildFragmentManager()
				.findFragmentByTag("JobExecutionFragment");
		View view = execution.getView();
		ViewGroup boxes = (ViewGroup) view.findViewById(R.id.AverageContainer);
		assertEquals(3, boxes.getChildCount());
		MainTestFragmentTest.assertBox(boxes.getChildAt(1), screen.getString(R.string.download),
				SpeedTestSession.boxThroughput(screen, download.getAverage()));
		MainTestFragmentTest.assertBox(boxes.getChildAt(2), screen.getString(R.string.upload), "---");
		View firstUploadBox = boxes.getChildAt(2);

		// the finished layout offers the restart; this time the server takes the upload
		View restart = view.findViewById(R.id.Restart);
		assertEquals(View.VISIBLE, restart.getVisibility());
		restart.performClick();
		session.awaitStoredJobs(2);

		CycleReport second = SpeedTestSession.latestCycle();
		assertTrue(second.getTimestamp() > first.getTimestamp());
		TaskReport upload = SpeedTestSession.storedTask(second, TaskType.Http, NetDirection.Upload);
		assertTrue("the upload was measured", upload.getAverage() > 0);
		assertEquals(SpeedTestSession.UPLOAD_BYTES, session.server.receivedFile("up.bin").size);
		boxes = (ViewGroup) execution.getView().findViewById(R.id.AverageContainer);
		assertEquals("the boxes were rebuilt, not added to", 3, boxes.getChildCount());
		assertNotSame(firstUploadBox, boxes.getChildAt(2));
		MainTestFragmentTest.assertBox(boxes.getChildAt(2), screen.getString(R.string.upload),
				SpeedTestSession.boxThroughput(screen, upload.getAverage()));
	}
}

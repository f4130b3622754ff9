package ch.dorlevan.nxdroid.app.ui.speedtest.results;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import bo.com.viva.velocimetro.R;
import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.app.ui.speedtest.SpeedTestActivity;
import ch.dorlevan.nxdroid.app.ui.speedtest.SpeedTestSession;
import ch.dorlevan.nxdroid.app.ui.speedtest.results.jobs.JobListFragment;
import ch.dorlevan.nxdroid.lib.Types.NetDirection;
import ch.dorlevan.nxdroid.lib.Types.TaskType;
import ch.dorlevan.nxdroid.lib.reports.CycleReport;
import ch.dorlevan.nxdroid.lib.reports.TaskReport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The history tab of the speed-test section: after a test ran, its list shows the stored job with
 * its latency, download and upload, and tapping the row opens the detail screen with the stored
 * values of each task.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultsSummaryFragmentTest {

	@Rule
	public final EngineRun run = new EngineRun();

	@Test
	public void theHistoryListsTheStoredJobAndItsDetailScreenShowsItsValues() throws Exception {
		SpeedTestSession session = SpeedTestSession.start(run);
		SpeedTestActivity screen = session.openSpeedTest();
		session.runJobFromList(screen);

		CycleReport cycle = SpeedTestSession.storedCycle();
		TaskReport latency = SpeedTestSession.storedTask(cycle, TaskType.Udp, null);
		TaskReport download = SpeedTestSession.storedTask(cycle, TaskType.Http, NetDirection.Download);
		TaskReport upload = SpeedTestSession.storedTask(cycle, TaskType.Http, NetDirection.Upload);

		// the history tab (already created beside the test tab) reloaded when the job was stored
		ResultsSummaryFragment summary = (ResultsSummaryFragment) screen.getSupportFragmentManager().getFragments().get(1);
		JobListFragment jobs = null;
		for (Fragment child : summary.getChildFragmentManager().getFragments()) {
			if (child instanceof JobListFragment) {
				jobs = (JobListFragment) child;
			}
		}
		assertNotNull(jobs);
		ListView list = jobs.getListView();
		assertEquals(1, list.getCount());
		assertEquals(View.GONE, jobs.getView().findViewById(R.id.Empty).getVisibility());
		View row = list.getChildAt(0);
		Date when = new Date(cycle.getTimestamp());
		assertEquals(DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(when), text(row, R.id.Date));
		assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(when), text(row, R.id.Time));
		// latency in ms, throughputs in kbps
		assertEquals(String.valueOf(latency.getAverage()), text(row, R.id.Latency));
		assertEquals(String.format("%.0f", download.getAverage() / 1000f), text(row, R.id.Down));
		assertEquals(String.format("%.0f", upload.getAverage() / 1000f), text(row, R.id.Up));
		// no task of another kind
		assertEquals(View.INVISIBLE, row.findViewById(R.id.Other).getVisibility());

		// the row opens the detail screen of the stored job
		row.performClick();
		Intent intent = run.host.getNextStartedActivity();
		assertNotNull("the row starts the detail screen", intent);
		assertEquals(ResultsJobDetailActivity.class.getName(), intent.getComponent().getClassName());
		ResultsJobDetailActivity detail = run.open(intent);
		session.settle();

		assertEquals(SpeedTestSession.JOB_NAME, ((TextView) detail.findViewById(R.id.Title)).getText().toString());
		assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(when),
				((TextView) detail.findViewById(R.id.JobDate)).getText().toString());
		ListView tasks = (ListView) detail.findViewById(android.R.id.list);
		assertEquals(3, tasks.getCount());
		String kbps = detail.getString(R.string.kbps_format);
		assertTaskRow(tasks.getChildAt(0), detail.getString(R.string.latency), latency.getAverage() + " " + detail.getString(R.string.ms));
		assertTaskRow(tasks.getChildAt(1), detail.getString(R.string.download), String.format(kbps, download.getAverage() / 1000f));
		assertTaskRow(tasks.getChildAt(2), detail.getString(R.string.upload), String.format(kbps, upload.getAverage() / 1000f));
	}

	@Test
	public void theDetailScreenWithoutAReportShowsNoTaskAndNoMapButton() throws Exception {
		run.start();
		Intent intent = new Intent(run.app, ResultsJobDetailActivity.class).putExtra("cycle_report", new Bundle());
		final ResultsJobDetailActivity detail = run.open(intent);
		run.waitFor("the detail is loaded", () -> detail.findViewById(R.id.LoadingText) == null);
		assertEquals(0, ((ListView) detail.findViewById(android.R.id.list)).getCount());
		assertEquals(View.GONE, detail.findViewById(R.id.LocateInMap).getVisibility());
	}

	private static void assertTaskRow(View row, String title, String value) {
		assertEquals(title, text(row, R.id.Title));
		assertEquals(title + " row", value, text(row, R.id.Value));
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}

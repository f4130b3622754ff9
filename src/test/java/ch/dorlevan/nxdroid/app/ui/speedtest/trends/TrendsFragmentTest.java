package ch.dorlevan.nxdroid.app.ui.speedtest.trends;

import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import bo.com.viva.velocimetro.R;
import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.app.ui.speedtest.SpeedTestActivity;
import ch.dorlevan.nxdroid.app.ui.speedtest.SpeedTestSession;
import ch.dorlevan.nxdroid.lib.Types.NetDirection;
import ch.dorlevan.nxdroid.lib.Types.TaskType;
import ch.dorlevan.nxdroid.lib.reports.CycleReport;

import static org.junit.Assert.assertEquals;

/**
 * The trends tab of the speed-test section: once a test has been stored, the day's bar chart gets
 * one entry per hour, the hour of the test carrying the stored value of the chosen measure; the
 * technology filter leaves out a test made on another technology.
 */
@RunWith(RobolectricTestRunner.class)
public class TrendsFragmentTest {

	@Rule
	public final EngineRun run = new EngineRun();

	@Test
	public void theChartReceivesTheStoredResultsAsEntries() throws Exception {
		SpeedTestSession session = SpeedTestSession.start(run);
		SpeedTestActivity screen = session.openSpeedTest();
		session.runJobFromList(screen);

		CycleReport cycle = SpeedTestSession.storedCycle();
		float download = SpeedTestSession.storedTask(cycle, TaskType.Http, NetDirection.Download).getAverage();
		float upload = SpeedTestSession.storedTask(cycle, TaskType.Http, NetDirection.Upload).getAverage();
		Date when = new Date(cycle.getTimestamp());
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(when);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);

		// the trends tab (created beside the test tab) reloaded its results when the job was stored
		TrendsFragment trends = (TrendsFragment) screen.getSupportFragmentManager().getFragments().get(2);
		View view = trends.getView();
		assertEquals(View.VISIBLE, view.findViewById(R.id.GraphContainer).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.EmptyData).getVisibility());
		assertEquals(new SimpleDateFormat("d MMM", Locale.getDefault()).format(when),
				((TextView) view.findViewById(R.id.CurrentText)).getText().toString());
		BarChart chart = (BarChart) view.findViewById(R.id.chart);

		view.findViewById(R.id.Down).performClick();
		session.settle();
		assertDay(chart, hour, download);

		view.findViewById(R.id.Up).performClick();
		session.settle();
		assertDay(chart, hour, upload);

		// the test ran on the mobile network: the Wi-Fi filter leaves it out, the mobile one keeps it
		view.findViewById(R.id.JustWifi).performClick();
		session.settle();
		assertDay(chart, hour, 0f);
		view.findViewById(R.id.JustCell).performClick();
		session.settle();
		assertDay(chart, hour, upload);

		// the tab's view made again (as when it is detached and attached) redraws the loaded results
		screen.getSupportFragmentManager().beginTransaction().detach(trends).commitNow();
		screen.getSupportFragmentManager().beginTransaction().attach(trends).commitNow();
		session.settle();
		trends.getView().findViewById(R.id.Down).performClick();
		session.settle();
		assertDay((BarChart) trends.getView().findViewById(R.id.chart), hour, download);
	}

	/** 24 hourly entries; the test's hour carries the value, the others are empty. */
	private static void assertDay(BarChart chart, int hour, float value) {
		BarData data = chart.getData();
		assertEquals(24, data.getXValCount());
		IBarDataSet set = data.getDataSetByIndex(data.getDataSetCount() - 1);
		assertEquals(24, set.getEntryCount());
		for (int i = 0; i < set.getEntryCount(); i++) {
			BarEntry entry = set.getEntryForIndex(i);
			assertEquals(i, entry.getXIndex());
			assertEquals("hour " + i, i == hour ? value : 0f, entry.getVal(), 0.5f);
		}
	}
}

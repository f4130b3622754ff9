package ch.dorlevan.nxdroid.app.ui.selfcare.device;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import bo.com.viva.velocimetro.R;
import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.app.MainActivity;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.persistence.DeviceStatsDatabase;
import ch.dorlevan.nxdroid.core.persistence.entities.DeviceStats;
import ch.dorlevan.nxdroid.core.persistence.entities.HourlyDeviceStats;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import static ch.dorlevan.nxdroid.EngineRun.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My device as the drawer of the main screen opens it, on the engine the main screen started, with
 * CPU and battery history in the tables the engine's digester fills (minute rows of the last 12
 * hours at 30 % CPU and 70 % battery, hourly rows of the last 8 days at 60 % and 40 %; the CPU of a
 * row is the sum of its per-second loads): each resolution of the two spinners charts the history
 * of its table. The newest point may already hold the engine's own live sample, and "now" is the
 * engine's live CPU samples.
 */
@RunWith(RobolectricTestRunner.class)
public class MyDeviceTest {

	private static final long MINUTE = 60000L;
	private static final long HOUR = 60 * MINUTE;

	@Rule
	public final EngineRun run = new EngineRun();
	private final Map<Integer, LineChart> shown = new HashMap<Integer, LineChart>();

	@Test
	public void spinnersChartTheRecordedCpuAndBatteryHistory() throws Exception {
		MainActivity main = run.openMain().get();
		DeviceStatsDatabase tables = NxCore.getInstance().coreTasks.deviceStatsDaos;
		long now = System.currentTimeMillis();
		for (long t = (now - 13 * HOUR) / (2 * MINUTE) * (2 * MINUTE); t < now; t += 2 * MINUTE) {
			DeviceStats minutes = tables.deviceStats.createEntity();
			minutes.setTimestamp(t);
			minutes.setCpu(30 * 120);
			minutes.setCpuSamples(120);
			minutes.setBatteryLevel(70);
			tables.deviceStats.cache(minutes);
		}
		for (long t = now / HOUR * HOUR - 8 * 24 * HOUR; t < now / HOUR * HOUR; t += HOUR) {
			HourlyDeviceStats hour = tables.hourlyDeviceStats.createEntity();
			hour.setTimestamp(t);
			hour.setCpu(60 * 3600);
			hour.setCpuSamples(3600);
			hour.setBatteryLevel(40);
			tables.hourlyDeviceStats.cache(hour);
		}

		((NavigationView) main.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(R.id.drawer_mydevice, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MyDeviceActivity.class.getName(), intent.getComponent().getClassName());
		MyDeviceActivity screen = run.open(intent);

		// CPU: now (the live samples), last hour and 12 hours (minute rows), a day, 3 days, a week (hourly rows)
		int[] cpuLabels = {R.string.device_resolution_now, R.string.device_resolution_hourly,
				R.string.device_resolution_twelve_hours, R.string.device_resolution_daily,
				R.string.device_resolution_three_days, R.string.device_resolution_weekly};
		float[] cpu = {-1, 30, 30, 60, 60, 60};
		for (int i = 0; i < cpuLabels.length; i++) {
			show(screen, R.id.cpuResolutionSpinner, i, cpuLabels[i]);
			TreeMap<Integer, Float> points = chart(screen, R.id.CpuPlotContainer, cpu[i]);
			if (cpu[i] >= 0) {
				assertHistory(run.app.getString(cpuLabels[i]), cpu[i], points);
			}
		}
		// battery: 12 hours (minute rows), a day and 3 days (hourly rows)
		int[] batteryLabels = {R.string.device_resolution_twelve_hours, R.string.device_resolution_daily,
				R.string.device_resolution_three_days};
		float[] battery = {70, 40, 40};
		for (int i = 0; i < batteryLabels.length; i++) {
			show(screen, R.id.batteryResolutionSpinner, i, batteryLabels[i]);
			assertHistory("battery " + run.app.getString(batteryLabels[i]), battery[i],
					chart(screen, R.id.BatteryPlotContainer, battery[i]));
		}
	}

	private void show(MyDeviceActivity screen, int spinnerId, int position, int label) throws Exception {
		Spinner spinner = (Spinner) screen.findViewById(spinnerId);
		spinner.setSelection(position);
		run.pump();
		assertEquals(run.app.getString(label), spinner.getSelectedItem());
	}

	/**
	 * Waits until a new chart shows its history (the given value first, any for -1).
	 */
	private TreeMap<Integer, Float> chart(MyDeviceActivity screen, int containerId, float first) throws Exception {
		return run.waitFor("a new chart of the history", () -> {
			TreeMap<Integer, Float> points = new TreeMap<Integer, Float>();
			LineChart chart = first(screen.findViewById(containerId), LineChart.class);
			if (chart != null && chart != shown.get(containerId) && chart.getData() != null) {
				for (ILineDataSet set : chart.getData().getDataSets()) {
					for (int i = 0; i < set.getEntryCount(); i++) {
						points.put(set.getEntryForIndex(i).getXIndex(), set.getEntryForIndex(i).getVal());
					}
				}
			}
			if (!points.isEmpty() && (first < 0 || points.firstEntry().getValue() == first)) {
				shown.put(containerId, chart);
				return points;
			}
			return null;
		});
	}

	private static void assertHistory(String what, float value, TreeMap<Integer, Float> points) {
		assertTrue(what + ": " + points, points.size() >= 20);
		for (Map.Entry<Integer, Float> point : points.headMap(points.lastKey()).entrySet()) {
			assertEquals(what + ": " + points, value, point.getValue(), 0f);
		}
	}
}

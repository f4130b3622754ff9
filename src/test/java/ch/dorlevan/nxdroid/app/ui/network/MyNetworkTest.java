package ch.dorlevan.nxdroid.app.ui.network;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import bo.com.viva.velocimetro.R;
import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.app.MainActivity;
import ch.dorlevan.nxdroid.app.ui.network.coverage.CoverageFragment;
import ch.dorlevan.nxdroid.app.ui.network.usage.TechUsageFragment;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.persistence.cache.StatsDigester;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import static ch.dorlevan.nxdroid.EngineRun.first;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * My network as the drawer of the main screen opens it, on the engine the main screen started:
 * the phone is on 3G at -85 dBm and the coverage tab charts that signal history; the technology
 * usage tab shows the hours of 2G, 3G, 4G and no service that the engine's digester rolled up
 * from its per-second records (yesterday: the latest day with data).
 */
@RunWith(RobolectricTestRunner.class)
public class MyNetworkTest {

	@Rule
	public final EngineRun run = new EngineRun();

	@Test
	public void tabsShowTheSignalHistoryAndTheRecordedTechnologyHours() throws Exception {
		run.phone.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
		MainActivity main = run.openMain().get();
		// yesterday 9:00-10:00: 10 min on 2G, 20 on 3G, 25 on 4G, 5 without service; 14:00-15:00 on 4G
		Calendar nine = Calendar.getInstance();
		nine.add(Calendar.DAY_OF_YEAR, -1);
		nine.set(Calendar.HOUR_OF_DAY, 9);
		nine.set(Calendar.MINUTE, 0);
		nine.set(Calendar.SECOND, 0);
		nine.set(Calendar.MILLISECOND, 0);
		Calendar two = (Calendar) nine.clone();
		two.set(Calendar.HOUR_OF_DAY, 14);
		record(nine, 600, 1200, 1500, 300);
		record(two, 0, 0, 3600, 0);
		run.phone.setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(),
				CellSignalStrengthGsmBuilder.newBuilder().setRssi(-85).build(), new CellSignalStrengthWcdma(),
				new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr()));

		((NavigationView) main.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(R.id.drawer_mynetwork, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(NetworkActivity.class.getName(), intent.getComponent().getClassName());
		NetworkActivity screen = run.open(intent);

		// coverage: the seconds the engine heard, charted in the 3G colour
		final LineChart signal = first(page(screen, CoverageFragment.class).getView(), LineChart.class);
		run.waitFor("the signal history is charted", () -> signalSet(signal));
		assertEquals(ContextCompat.getColor(run.app, R.color.color_3g), signalSet(signal).getColor(0));

		// technology usage: yesterday's hours, one stacked bar (no service, 2G, 3G, 4G) per hour
		TechUsageFragment usage = page(screen, TechUsageFragment.class);
		final BarChart hours = first(usage.getView(), BarChart.class);
		run.waitFor("the hours are charted", () -> hours.getData() != null && hours.getData().getYMax() > 0);
		assertEquals(new SimpleDateFormat("d MMM", Locale.getDefault()).format(nine.getTime()),
				((TextView) usage.getView().findViewById(R.id.CurrentText)).getText().toString());
		float[][] bars = new float[24][];
		for (IBarDataSet set : hours.getData().getDataSets()) {
			for (int i = 0; i < set.getEntryCount(); i++) {
				BarEntry bar = set.getEntryForIndex(i);
				if (bar.getXIndex() >= 0) {
					bars[bar.getXIndex()] = bar.getVals();
				}
			}
		}
		for (int hour = 0; hour < 24; hour++) {
			float[] expected = hour == 9 ? new float[] {300, 600, 1200, 1500}
					: hour == 14 ? new float[] {0, 0, 0, 3600} : new float[4];
			assertArrayEquals("hour " + hour, expected, bars[hour], 0f);
		}
	}

	@Test
	public void signalChartKeepsHighlightingOffOnceValuesArrive() throws Exception {
		run.phone.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
		run.openMain();
		run.phone.setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(),
				CellSignalStrengthGsmBuilder.newBuilder().setRssi(-85).build(), new CellSignalStrengthWcdma(),
				new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr()));
		NetworkActivity screen = run.open(new Intent(run.app, NetworkActivity.class));
		final LineChart signal = first(page(screen, CoverageFragment.class).getView(), LineChart.class);
		run.waitFor("the signal is charted", () -> signalSet(signal));
		assertFalse("the coverage chart is configured without highlighting", signal.getData().isHighlightEnabled());
	}

	@Test
	public void usageChartKeepsHighlightingOffOnceHoursArrive() throws Exception {
		run.openMain();
		NetworkActivity screen = run.open(new Intent(run.app, NetworkActivity.class));
		final BarChart hours = first(page(screen, TechUsageFragment.class).getView(), BarChart.class);
		run.waitFor("the hours are charted", () -> hours.getData() != null && hours.getData().getEntryCount() > 0);
		assertFalse("the usage chart is configured without highlighting", hours.getData().isHighlightEnabled());
	}

	/** Seconds of one hour as the engine samples them, rolled up by its digester into the hour. */
	private static void record(Calendar hour, int rxLev, int rscp, int rsrp, int noService) {
		StatsDigester digester = NxCore.getInstance().persistence.statsDigester;
		long start = hour.getTimeInMillis();
		digester.upsertSecondsStats(start, rxLev, null, 80, rxLev > 0 ? 1 : null, null, null, null);
		digester.upsertSecondsStats(start + 1000, rscp, null, 80, null, rscp > 0 ? 1 : null, null, null);
		digester.upsertSecondsStats(start + 2000, rsrp, null, 80, null, null, rsrp > 0 ? 1 : null, null);
		digester.upsertSecondsStats(start + 3000, noService, null, 80, null, null, null, noService);
		digester.rollUpMinutes(new Date(start), new Date(start + 60000));
		digester.rollUpHours(new Date(start), new Date(start + 3600000));
	}

	/** The signal line: the data set that holds the -85 dBm the phone heard. */
	private static ILineDataSet signalSet(LineChart chart) {
		if (chart.getData() != null) {
			for (ILineDataSet set : chart.getData().getDataSets()) {
				for (int i = 0; i < set.getEntryCount(); i++) {
					if (set.getEntryForIndex(i).getVal() == -85f) {
						return set;
					}
				}
			}
		}
		return null;
	}

	private static <T extends Fragment> T page(NetworkActivity screen, Class<T> cls) {
		for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(fragment)) {
				return cls.cast(fragment);
			}
		}
		throw new AssertionError("no " + cls.getSimpleName() + " tab among "
				+ Arrays.toString(screen.getSupportFragmentManager().getFragments().toArray()));
	}
}

package ch.dorlevan.nxdroid.core.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.connectivity.AutoFixableError;
import ch.dorlevan.nxdroid.lib.events.listener.ConnectivityTestListener;
import ch.dorlevan.nxdroid.lib.reports.ConnectivityTaskReport;

/** The connectivity test of the self-care screen, run by the app on a phone whose mobile data is switched off. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityCheckTest {
	@Rule
	public final EngineRun run = new EngineRun();

	@Test
	public void mobileDataOffIsReportedAsTheErrorTheLibraryFixes() throws Exception {
		run.start();
		run.phone.setDataEnabled(false);
		final List<Types.ConnectivityTaskType> started = new CopyOnWriteArrayList<Types.ConnectivityTaskType>();
		final List<ConnectivityTaskReport> reports = new CopyOnWriteArrayList<ConnectivityTaskReport>();
		final boolean[] ended = new boolean[1];
		NxDroid.sharedInstance().addConnectivityTestListener(new ConnectivityTestListener() {
			@Override
			public void onTaskStart(Types.ConnectivityTaskType type) {
				started.add(type);
			}

			@Override
			public void onTaskEnd(ConnectivityTaskReport report) {
				reports.add(report);
			}

			@Override
			public void onEnd() {
				ended[0] = true;
			}
		});
		// the self-care screen starts the test on a thread of its own
		Thread test = new Thread(() -> NxDroid.sharedInstance().startConnectivityTest());
		test.start();
		// the core hands the steps to its listeners on a pool of threads, not always in order
		run.waitFor("the connectivity test to end",
				() -> !test.isAlive() && ended[0] && !started.isEmpty() && reports.size() == started.size());

		// the test stops after the first check that found an error
		assertEquals(1, reports.size());
		ConnectivityTaskReport report = reports.get(0);
		assertEquals(Types.ConnectivityTaskType.MobileSettings, report.getConnectivityTaskType());
		assertEquals(1, report.getAutoFixableErrorList().size());
		AutoFixableError error = report.getAutoFixableErrorList().get(0);
		assertEquals(Types.ConnectivityTestError.ErrorDataDisabled, error.getType());
		assertTrue(report.getUserFixableErrorList().isEmpty());
		assertTrue(report.getNonFixableErrorList().isEmpty());

		// its fix takes the user to the settings where mobile data is switched on
		error.obtainFix(null).execute();
		Intent settings = run.host.getNextStartedActivity();
		assertEquals(Settings.ACTION_SETTINGS, settings.getAction());
	}
}

package ch.dorlevan.nxdroid.app.ui.selfcare.connectivitytest;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import bo.com.viva.velocimetro.R;
import ch.dorlevan.nxdroid.EngineRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The connectivity test as the drawer opens it, on the engine registered with the server's
 * stand-in, on a phone whose mobile data is switched off: the screen runs the test, shows a row for
 * each check, and the failing first check with its issues, whose fix takes the user to the
 * settings; the checks after it do not run.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTestScreenTest {

	@Rule
	public final EngineRun run = new EngineRun();

	@Test
	public void screenShowsEachCheckAndTheFixOfTheFailingOne() throws Exception {
		run.openMain();
		run.awaitRegistered();
		shadowOf((TelephonyManager) run.app.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(false);

		ConnectivityTestActivity activity = run.open(new Intent(run.app, ConnectivityTestActivity.class));
		final ViewGroup checks = (ViewGroup) activity.findViewById(R.id.TestContainer);
		final View bar = checks.getChildAt(4);
		run.waitFor("the test ends", new Callable<Boolean>() {
			public Boolean call() {
				return bar.getVisibility() == View.VISIBLE && text(checks.getChildAt(0), R.id.Subtitle).length() > 0;
			}
		});
		assertEquals(run.app.getString(R.string.connectivity_test_failed), text(bar, R.id.Title));

		String[] titles = { "1. " + run.app.getString(R.string.data_settings_test),
				"2. " + run.app.getString(R.string.network_availability_test),
				"3. " + run.app.getString(R.string.signal_level_test),
				"4. " + run.app.getString(R.string.data_transfer_test) };
		for (int i = 0; i < 4; i++) {
			assertEquals(titles[i], text(checks.getChildAt(i), R.id.Title));
		}
		// the first check failed: mobile data off, and no APN
		View mobile = checks.getChildAt(0);
		assertNotNull(((ImageView) mobile.findViewById(R.id.ResultImage)).getDrawable());
		assertEquals(run.app.getString(R.string.several_issues_check_details), text(mobile, R.id.Subtitle));
		// the others did not run
		for (int i = 1; i < 4; i++) {
			assertNull(((ImageView) checks.getChildAt(i).findViewById(R.id.ResultImage)).getDrawable());
			assertEquals(View.GONE, checks.getChildAt(i).findViewById(R.id.Fix).getVisibility());
		}

		// the fix button lists the issues; the error's fix opens the settings
		View fix = mobile.findViewById(R.id.Fix);
		assertEquals(View.VISIBLE, fix.getVisibility());
		fix.performClick();
		run.waitFor("the issues are listed", new Callable<Boolean>() {
			public Boolean call() {
				return ((ViewGroup) checks.getChildAt(0).findViewById(R.id.FixRowContainer)).getChildCount() == 2;
			}
		});
		ViewGroup issues = (ViewGroup) mobile.findViewById(R.id.FixRowContainer);
		assertEquals("1.1. " + run.app.getString(R.string.error_data_disabled), text(issues.getChildAt(0), R.id.Title));
		assertEquals("1.2. " + run.app.getString(R.string.warning_no_apn_detected), text(issues.getChildAt(1), R.id.Title));
		issues.getChildAt(0).findViewById(R.id.Fix).performClick();
		final List<Intent> started = new ArrayList<Intent>();
		run.waitFor("the settings are opened", new Callable<Boolean>() {
			public Boolean call() {
				Intent next = shadowOf(run.app).getNextStartedActivity();
				if (next != null) {
					started.add(next);
				}
				return !started.isEmpty();
			}
		});
		assertEquals(Settings.ACTION_SETTINGS, started.get(0).getAction());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}

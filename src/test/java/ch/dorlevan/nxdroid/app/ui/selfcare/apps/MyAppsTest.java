package ch.dorlevan.nxdroid.app.ui.selfcare.apps;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import bo.com.viva.velocimetro.R;
import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.app.ui.selfcare.apps.datausage.AppDataUsageFragment;
import ch.dorlevan.nxdroid.app.ui.selfcare.apps.header.ResourcesFragment;
import ch.dorlevan.nxdroid.core.model.TrafficSummary;

import static org.junit.Assert.assertEquals;

/**
 * My apps as the drawer opens it, on the engine registered with the server's stand-in and with
 * today's figures of three apps recorded as the engine records them: the resources tab lists them
 * in the order of the column chosen (a second tap turns it around), the data usage tab in the
 * order of their traffic on the technology chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class MyAppsTest {

	private static final long MB = 1024L * 1024L;

	@Rule
	public final EngineRun run = new EngineRun();

	@Test
	public void appsAreListedInTheOrderOfTheChosenComparator() throws Exception {
		run.openMain();
		run.awaitRegistered();
		//     app, uid, RAM, CPU %, disk, cellular, Wi-Fi
		record("com.example.alpha", 10201, 300 * MB, 5, 10 * MB, 100 * MB, 10 * MB);
		record("com.example.beta", 10202, 100 * MB, 50, 500 * MB, 10 * MB, 200 * MB);
		record("com.example.gamma", 10203, 200 * MB, 20, 50 * MB, 50 * MB, 50 * MB);

		MyAppsActivity activity = run.open(new Intent(run.app, MyAppsActivity.class));
		ResourcesFragment resources = page(activity, ResourcesFragment.class);
		final ListView processes = resources.getListView();
		run.waitFor("the resources are listed", new Callable<Boolean>() {
			public Boolean call() {
				return processes.getAdapter() != null && processes.getAdapter().getCount() == 3;
			}
		});
		assertEquals(names("alpha", "gamma", "beta"), rows(processes, R.id.ProcessName)); // RAM, largest first
		header(resources, R.id.Cpu).performClick();
		assertEquals(names("beta", "gamma", "alpha"), rows(processes, R.id.ProcessName));
		header(resources, R.id.Cpu).performClick();
		assertEquals(names("alpha", "gamma", "beta"), rows(processes, R.id.ProcessName)); // CPU, smallest first
		header(resources, R.id.Disk).performClick();
		assertEquals(names("beta", "gamma", "alpha"), rows(processes, R.id.ProcessName));

		AppDataUsageFragment usage = page(activity, AppDataUsageFragment.class);
		final ListView apps = (ListView) usage.getView().findViewById(android.R.id.list);
		run.waitFor("the data usage is listed", new Callable<Boolean>() {
			public Boolean call() {
				return apps.getAdapter() != null && apps.getAdapter().getCount() == 3;
			}
		});
		assertEquals(names("beta", "alpha", "gamma"), rows(apps, R.id.ProcessName)); // cellular and Wi-Fi
		usage.getView().findViewById(R.id.JustCell).performClick();
		assertEquals(names("alpha", "gamma", "beta"), rows(apps, R.id.ProcessName));
		usage.getView().findViewById(R.id.JustWifi).performClick();
		assertEquals(names("beta", "gamma", "alpha"), rows(apps, R.id.ProcessName));
	}

	/** Today's figures of one app, as the engine's traffic collector saves them. */
	private void record(String packageName, int uid, long ram, int cpu, long disk, long cellular, long wifi) {
		TrafficSummary summary = new TrafficSummary(uid, packageName, packageName);
		summary.ramUsageSampleCount = 2;
		summary.ramUsageSampleSum = 2 * ram;
		summary.cpuUsageSampleCount = 2;
		summary.cpuUsageSampleSum = 2 * cpu;
		summary.diskSpace = disk;
		summary.fourGDown = cellular;
		summary.bytesDownForegroundCellular = cellular;
		summary.wifiDown = wifi;
		summary.bytesDownForegroundWifi = wifi;
		Calendar today = Calendar.getInstance();
		run.core.persistence.trafficRecorder.saveTraffic(today.get(Calendar.DAY_OF_YEAR), today.get(Calendar.YEAR), summary, false);
	}

	private static List<String> names(String... apps) {
		List<String> names = new ArrayList<String>();
		for (String app : apps) {
			names.add("com.example." + app);
		}
		return names;
	}

	private static List<String> rows(ListView list, int textId) {
		List<String> texts = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			texts.add(((TextView) adapter.getView(i, null, list).findViewById(textId)).getText().toString());
		}
		return texts;
	}

	private static View header(ResourcesFragment resources, int containerId) {
		return ((ViewGroup) resources.getView().findViewById(containerId)).getChildAt(0);
	}

	private static <T extends Fragment> T page(MyAppsActivity activity, Class<T> cls) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(fragment)) {
				return cls.cast(fragment);
			}
		}
		throw new AssertionError("no " + cls.getSimpleName() + " tab among " + Arrays.toString(
				activity.getSupportFragmentManager().getFragments().toArray()));
	}
}

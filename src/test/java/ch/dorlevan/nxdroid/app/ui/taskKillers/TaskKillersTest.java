package ch.dorlevan.nxdroid.app.ui.taskKillers;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import bo.com.viva.velocimetro.R;
import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.wall.persistence.KillerDatabase;
import ch.dorlevan.nxdroid.wall.persistence.logic.PackageNameLogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The task killers section, on the engine registered with the server's stand-in: the list of task
 * killers the server hands out is downloaded when its download is due (as an earlier run of the
 * app planned it), kept for the device's SDK, stored for the next start, and the section lists the
 * killers installed on the phone; a killer's detail screen tells and shows the steps to protect the
 * app from it.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskKillersTest {

	@Rule
	public final EngineRun run = new EngineRun();

	@Test
	public void downloadedKillersAreStoredAndTheInstalledOnesListed() throws Exception {
		run.server.addTaskKiller("com.example.cleaner", null, null);
		run.server.addTaskKiller("com.example.absent", null, null); // not installed here
		run.server.addTaskKiller("com.example.oldkiller", null, 20); // only up to SDK 20
		run.server.addTaskKiller("com.example.boost", 21, null);
		install("com.example.cleaner", "Cleaner", "1.0");
		install("com.example.oldkiller", "Old killer", "0.9");
		install("com.example.boost", "Boost", "3.0");
		run.app.getSharedPreferences("NxWallSettingsPrefs", 0).edit()
				.putLong("killers_timestamp", System.currentTimeMillis() - 60000L).commit();
		run.openMain();
		run.awaitRegistered();

		final List<String> kept = Arrays.asList("com.example.cleaner", "com.example.absent", "com.example.boost");
		run.waitFor("the task killer list is downloaded", new Callable<Boolean>() {
			public Boolean call() {
				return kept.equals(NxDroid.sharedInstance().getWallAPI().getAppKillers());
			}
		});
		assertEquals(1, run.server.taskKillerDownloads());
		KillerDatabase stored = new KillerDatabase(run.app);
		stored.openDatabase();
		assertEquals(new HashSet<String>(kept), new HashSet<String>(PackageNameLogic.loadPackageNames(stored.killerStore)));
		stored.close();

		TaskKillersActivity section = run.open(new Intent(run.app, TaskKillersActivity.class));
		ViewGroup rows = (ViewGroup) section.findViewById(R.id.task_killers_list);
		assertEquals(2, rows.getChildCount());
		assertEquals("Cleaner", text(rows.getChildAt(0), R.id.task_killer_name));
		assertEquals("Boost", text(rows.getChildAt(1), R.id.task_killer_name));
		assertEquals(View.GONE, section.findViewById(R.id.task_killers_list_uninstalled).getVisibility());

		rows.getChildAt(1).findViewById(R.id.configure_button).performClick();
		Intent detail = shadowOf(section).getNextStartedActivity();
		assertEquals(TaskKillerDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("com.example.boost", detail.getStringExtra("package"));
		assertEquals("3.0", detail.getStringExtra("version"));

		// the detail: what to do, and a demo of the steps in the system's app settings
		ResolveInfo settingsApp = new ResolveInfo();
		settingsApp.activityInfo = new ActivityInfo();
		settingsApp.activityInfo.packageName = "com.android.settings";
		settingsApp.activityInfo.name = "com.android.settings.ManageApplications";
		shadowOf(run.app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS), settingsApp);
		TaskKillerDetailActivity activity = run.open(detail);
		assertEquals("Protect from Boost", ((Toolbar) activity.findViewById(R.id.Toolbar)).getTitle().toString());
		assertEquals(run.app.getString(R.string.generic_killer_description, "Boost"),
				text(activity.getWindow().getDecorView(), R.id.app_killer_description));
		View demo = activity.findViewById(R.id.animation_container);
		assertEquals("Boost", text(demo, R.id.selected_killer_name));
		assertEquals("Version 3.0", text(demo, R.id.selected_killer_info_version));
		final View appsPage = demo.findViewById(R.id.settings_apps_view);
		final View appPage = demo.findViewById(R.id.settings_apps_detail_view);
		assertEquals(View.VISIBLE, appsPage.getVisibility());
		run.waitFor("the demo opens the killer's page", new Callable<Boolean>() {
			public Boolean call() {
				return appPage.getVisibility() == View.VISIBLE && appsPage.getVisibility() == View.GONE;
			}
		});
		activity.findViewById(R.id.killer_settings_button).performClick();
		assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	private void install(String packageName, String label, String version) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(run.app.getPackageManager()).installPackage(info);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}

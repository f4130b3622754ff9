package ch.dorlevan.nxdroid.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;

import bo.com.viva.velocimetro.R;
import ch.dorlevan.nxdroid.EngineRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher activity routes each start: the wizard on a first run, the permissions screen while
 * the phone permission is missing, else the main screen; an update intent goes to the update
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Rule
	public final EngineRun running = new EngineRun();

	@Test
	public void firstLaunchShowsWizardAndAcceptedEulaLeadsToMainScreen() throws Exception {
		NxDroidApp app = running.app;
		// a first run: the EULA not yet accepted, the permissions not yet granted
		app.getSharedPreferences("NxSettingsPrefs", Context.MODE_PRIVATE).edit().remove("eula_accepted").remove("passive_module").commit();
		running.host.denyPermissions(EngineRun.PERMISSIONS);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		assertTrue("the splash screen only routes", splash.isFinishing());
		Intent next = running.host.getNextStartedActivity();
		assertEquals(Wizard.class.getName(), next.getComponent().getClassName());

		Wizard wizard = Robolectric.buildActivity(Wizard.class, next).setup().get();
		wizard.findViewById(R.id.wizard_button).performClick();
		assertTrue(wizard.isFinishing());
		assertTrue("the accepted EULA is stored",
				app.getSharedPreferences("NxSettingsPrefs", Context.MODE_PRIVATE).getBoolean("eula_accepted", false));
		next = running.host.getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());

		// no phone permission yet: the permissions screen
		Robolectric.buildActivity(SplashActivity.class, next).setup();
		next = running.host.getNextStartedActivity();
		assertEquals(PermissionsActivity.class.getName(), next.getComponent().getClassName());

		// a later launch with the permission granted skips the wizard
		running.host.grantPermissions(EngineRun.PERMISSIONS);
		Robolectric.buildActivity(SplashActivity.class, launch).setup();
		next = running.host.getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	/**
	 * The service's update-ready broadcast posts a notification; its intent starts the splash
	 * screen, which opens the update screen. Once NxDroid is initialized the screen offers to
	 * install the downloaded file (only a file of the app's own files directory).
	 */
	@Test
	public void updateReadyIntentOpensUpdateScreen() throws Exception {
				NxDroidApp app = running.app;
		File apk = new File(app.getFilesDir(), "update-2.1.apk");
		new FileOutputStream(apk).close();

		Intent ready = new Intent("NxService.NXDROID_UPDATE_READY");
		ready.setPackage(app.getPackageName());
		ready.putExtra("VERSION_NAME", "2.1");
		ready.putExtra("UPDATE_FILENAME", "update-2.1.apk");
		app.sendBroadcast(ready);
		running.runFor(100);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(2003);
		assertNotNull("the update notification", notification);
		Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("ACTION_UPDATE_READY", tapped.getAction());

		Robolectric.buildActivity(SplashActivity.class, tapped).setup();
		Intent next = running.host.getNextStartedActivity();
		assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("ACTION_UPDATE_READY", next.getAction());
		assertEquals("update-2.1.apk", next.getStringExtra("UPDATE_FILENAME"));

		final UpdateActivity update = running.<UpdateActivity>open(next);
		final TextView status = (TextView) update.findViewById(R.id.StatusText);
		running.waitFor("the update status", () -> status.getText().length() > 0);
		assertEquals(app.getString(R.string.ready_to_install), status.getText().toString());
		assertEquals("2.1", ((TextView) update.findViewById(R.id.NewVersion)).getText().toString());
		// the screen hears the service's update broadcasts only, not other apps'
		for (ShadowApplication.Wrapper receiver : running.host.getRegisteredReceivers()) {
			if (receiver.intentFilter.hasAction("NxService.NXDROID_UPDATE_PROGRESS")) {
				assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
			}
		}
		Button install = (Button) update.findViewById(R.id.CancelButton);
		assertEquals(app.getString(R.string.install), install.getText().toString());

		install.performClick();
		Intent view = shadowOf(update).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.android.package-archive", view.getType());
		Uri uri = view.getData();
		assertEquals("content", uri.getScheme());
		assertTrue(uri.getPath().endsWith("update-2.1.apk"));
		assertTrue(update.isFinishing());
		assertNull("the update notification is gone", shadowOf(manager).getNotification(2003));

		// a file name that leaves the files directory is not installed
		Intent outside = new Intent(next).putExtra("UPDATE_FILENAME", "../update-2.1.apk");
		final UpdateActivity second = running.<UpdateActivity>open(outside);
		running.waitFor("the update status", () -> ((TextView) second.findViewById(R.id.StatusText)).getText().length() > 0);
		second.findViewById(R.id.CancelButton).performClick();
		assertNull(shadowOf(second).getNextStartedActivity());
		assertFalse(second.isFinishing());
	}
}

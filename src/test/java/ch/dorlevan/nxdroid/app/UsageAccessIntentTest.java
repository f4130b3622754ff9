package ch.dorlevan.nxdroid.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import bo.com.viva.velocimetro.R;
import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.app.notifications.AppNotifications;
import ch.dorlevan.nxdroid.app.wall.highlights.appusageaccess.UsageStatsAccessHowToActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's usage-access notification (posted while the app lacks that access), when tapped,
 * starts the main screen with the usage-access intent, which opens the how-to screen; its button
 * opens the system's usage-access settings, and the how-to closes once the user comes back with
 * access granted.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageAccessIntentTest {

	@Rule
	public final EngineRun run = new EngineRun();

	@Test
	public void usageAccessIntentOpensTheHowTo() throws Exception {
		run.openMain();
		run.awaitRegistered();
		// the notification the app posts while usage access is missing (Robolectric's AppOpsManager
		// always answers "allowed", so the app is asked to post it as it does then)
		AppNotifications.getInstance(run.app).notifyUsageAccess();
		NotificationManager notifications = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = null;
		for (Notification posted : shadowOf(notifications).getAllNotifications()) {
			if (run.app.getString(R.string.app_usage_access_notification_title).equals(
					String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
				notification = posted;
			}
		}
		assertNotNull("the usage access notification is posted", notification);
		Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());

		MainActivity main = run.open(tapped);
		Intent howTo = shadowOf(main).getNextStartedActivity();
		assertEquals(UsageStatsAccessHowToActivity.class.getName(), howTo.getComponent().getClassName());

		UsageStatsAccessHowToActivity activity = run.open(howTo);
		assertEquals(String.format(run.app.getString(R.string.usage_access_how_to), run.app.getString(R.string.app_name)),
				((TextView) activity.findViewById(R.id.textDescription)).getText().toString());
		activity.findViewById(R.id.usage_access_settingsButton).performClick();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.intent.getAction());

		// back from the settings with access granted (as Robolectric's app ops always answer)
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
	}
}

package ch.dorlevan.nxdroid.app.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.app.MainActivity;
import ch.dorlevan.nxdroid.app.wall.WallScreen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A card the wall engine reports reaches the user as a notification: the engine broadcasts the
 * report, the app's receiver hands it to AppNotifications.
 */
@RunWith(RobolectricTestRunner.class)
public class AppNotificationsTest {

	@Rule
	public final EngineRun running = new EngineRun();

	@Test
	public void cardReportPostsItsNotification() throws Exception {
		running.openMain();
		final NotificationManager manager = (NotificationManager) running.app.getSystemService(Context.NOTIFICATION_SERVICE);

		WallScreen.batteryDrainage();
		running.waitFor("the notification", () -> shadowOf(manager).getNotification(2014) != null);
		Notification notification = shadowOf(manager).getNotification(2014);
		assertEquals(running.app.getString(R.string.battery_drainage_title),
				notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(running.app.getResources().getQuantityString(R.plurals.battery_drainage_subtitle, 90, 90),
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
	}
}

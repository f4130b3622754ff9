package ch.dorlevan.nxdroid.lib.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import bo.com.viva.velocimetro.R;
import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.core.model.TrafficSummary;
import ch.dorlevan.nxdroid.lib.Settings;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.service.NxDroidService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The monitoring service's permanent notification (666), as the service the app starts shows it:
 * with the data plan setting (the wizard's default) its content view shows the plan's figures for
 * the mobile traffic recorded in the plan's cycle; set to none, it shows the empty layout.
 */
@RunWith(RobolectricTestRunner.class)
public class PermanentNotificationTest {

	private static final long MB = 1024L * 1024L;

	@Rule
	public final EngineRun run = new EngineRun();

	@Test
	public void showsTheDataPlanFiguresAndTheEmptyLayoutWhenSetToNone() throws Exception {
		// the wizard's default, chosen before the service starts
		Settings.setPersistentNotificationType(Types.PersistentNotificationType.DataPlanUsage, run.app);
		run.start();
		run.awaitRegistered();
		// 300 MB of mobile traffic today, as the engine's traffic collector saves it
		Calendar today = Calendar.getInstance();
		TrafficSummary summary = new TrafficSummary(10123, "Video", "com.example.video");
		summary.fourGDown = 300 * MB;
		summary.bytesDownForegroundCellular = 300 * MB;
		run.core.persistence.trafficRecorder.saveTraffic(today.get(Calendar.DAY_OF_YEAR), today.get(Calendar.YEAR), summary, false);
		// a plan of 1 GB from the first of the month
		Settings.setMobileDataPlan(1024 * MB, 1, run.app);

		final NotificationManager manager = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
		View plan = run.waitFor("the data plan's figures in notification 666", () -> {
			Notification n = shadowOf(manager).getNotification(NxDroidService.NOTIFICATION_ID);
			if (n == null || n.contentView == null || n.contentView.getLayoutId() != R.layout.persistent_data_plan) {
				return null;
			}
			View v = n.contentView.apply(run.app, new FrameLayout(run.app));
			return "29%".equals(text(v, R.id.persistent_data_plan_consumed)) ? v : null;
		});
		assertEquals(View.VISIBLE, plan.findViewById(R.id.persistent_data_plan_configured).getVisibility());
		assertEquals(View.GONE, plan.findViewById(R.id.persistent_data_plan_not_configured).getVisibility());
		assertEquals("Data plan", text(plan, R.id.persistent_data_plan_title_configured));
		assertEquals("300 MB of 1 GB", text(plan, R.id.persistent_data_plan_consumed_explained));
		assertEquals("724 MB left", text(plan, R.id.persistent_data_plan_remaining_data));
		int days = today.getActualMaximum(Calendar.DAY_OF_MONTH) - today.get(Calendar.DAY_OF_MONTH) + 1;
		assertEquals(days + (days == 1 ? " day left" : " days left"), text(plan, R.id.persistent_data_plan_remaining_days));
		assertEquals(29, ((ProgressBar) plan.findViewById(R.id.persistent_data_plan_progress_bar)).getProgress());

		// the setting switched to none: the notification stays, with the empty layout
		Settings.setPersistentNotificationType(Types.PersistentNotificationType.None, run.app);
		Notification none = run.waitFor("notification 666 with the empty layout", () -> {
			Notification n = shadowOf(manager).getNotification(NxDroidService.NOTIFICATION_ID);
			return n != null && n.contentView != null && n.contentView.getLayoutId() == R.layout.persistent_none ? n : null;
		});
		View empty = none.contentView.apply(run.app, new FrameLayout(run.app));
		assertNull(empty.findViewById(R.id.persistent_data_plan_consumed));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}

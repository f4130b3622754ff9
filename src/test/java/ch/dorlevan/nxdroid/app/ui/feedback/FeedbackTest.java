package ch.dorlevan.nxdroid.app.ui.feedback;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import bo.com.viva.velocimetro.R;
import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.app.ui.dialog.ConfirmDialog;
import ch.dorlevan.nxdroid.app.ui.feedback.fragments.submit.FeedbackEventItem;
import ch.dorlevan.nxdroid.app.ui.feedback.fragments.submit.FeedbackSendFragment;
import ch.dorlevan.nxdroid.app.ui.feedback.fragments.summary.position.FeedbackPositionDialog;
import ch.dorlevan.nxdroid.app.ui.feedback.fragments.submit.position.PositionPickerDialog;
import ch.dorlevan.nxdroid.app.ui.widget.DateTimePicker;
import ch.dorlevan.nxdroid.core.event.FeedbackEvent;
import ch.dorlevan.nxdroid.core.event.FeedbackEventType;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.reports.UserFeedbackReport;
import stub.server.Packet;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The feedback section as the drawer opens it, on the engine registered with the server's
 * stand-in: a report filled in on the send form is stored and uploaded, a form the licence or the
 * clock refuses is refused, and the history tab lists what was stored.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	@Rule
	public final EngineRun run = new EngineRun();

	@Test
	public void sendFormStoresTheReportAndUploadsIt() throws Exception {
		run.server.setLicenseStatus(2, 3); // feedback without passive monitoring: a session of its own
		run.openMain();
		run.awaitRegistered();
		FeedbackActivity section = run.open(new Intent(run.app, FeedbackActivity.class));
		click(section, "Slow connection");
		Intent form = shadowOf(section).getNextStartedActivity();
		assertEquals(FeedbackSendFormActivity.class.getName(), form.getComponent().getClassName());
		FeedbackSendFormActivity activity = run.open(form);
		assertEquals("Slow connection", ((TextView) activity.findViewById(R.id.Title)).getText().toString());

		activity.findViewById(R.id.Indoor).performClick();
		// date and time: yesterday 10:30, picked in the dialog
		Calendar picked = Calendar.getInstance();
		picked.add(Calendar.DAY_OF_MONTH, -1);
		picked.set(Calendar.HOUR_OF_DAY, 10);
		picked.set(Calendar.MINUTE, 30);
		picked.set(Calendar.SECOND, 0);
		picked.set(Calendar.MILLISECOND, 0);
		activity.findViewById(R.id.Calendar).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		DateTimePicker picker = (DateTimePicker) dialog.findViewById(R.id.DateTimePicker);
		picker.updateDate(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
		picker.updateTime(10, 30);
		dialog.findViewById(R.id.SetDateTime).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(activity.findViewById(R.id.Calendar).isSelected());
		// position: a tap on the picker's map
		activity.findViewById(R.id.Map).performClick();
		idle();
		PositionPickerDialog positionDialog = (PositionPickerDialog) fragmentOf(activity, FeedbackSendFragment.class)
				.getChildFragmentManager().findFragmentByTag("feedback_map_position_picker_fragment");
		GoogleMap map = mapOf((SupportMapFragment) positionDialog.getChildFragmentManager().findFragmentById(R.id.MapContainer));
		View surface = positionDialog.getView().findViewById(R.id.MapContainer);
		LatLng tapped = tap(map, firstPlainView(surface), 30, 40);
		positionDialog.getView().findViewById(R.id.Ok).performClick();
		assertTrue(activity.findViewById(R.id.Map).isSelected());

		activity.findViewById(R.id.Send).performClick();
		idle();
		ConfirmDialog thanks = fragmentOf(activity, ConfirmDialog.class);
		assertEquals(run.app.getString(R.string.thank_feedback),
				((TextView) thanks.getView().findViewById(R.id.DialogTitle)).getText().toString());

		List<UserFeedbackReport> stored = UserFeedbackReport.findAll();
		assertEquals(1, stored.size());
		UserFeedbackReport report = stored.get(0);
		assertEquals(Types.UserFeedbackType.SlowConnection, report.getUserFeedbackType());
		assertEquals(Types.UserFeedbackCategory.Data, report.getUserFeedbackCategory());
		assertEquals(picked.getTimeInMillis(), report.getTimestamp().longValue());
		assertEquals(tapped.latitude, report.getLocation().getLatitude(), 1e-9);
		assertEquals(tapped.longitude, report.getLocation().getLongitude(), 1e-9);

		run.waitFor("the feedback session is uploaded", new Callable<Boolean>() {
			public Boolean call() {
				return !run.server.feedbackPackets().isEmpty();
			}
		});
		Packet packet = run.server.feedbackPackets().get(0);
		assertTrue(packet.recoverable);
		String logs = unzip(packet.zip.getContent());
		assertTrue(logs, logs.contains("ENVIRONMENT=indoor"));
		assertTrue(logs, logs.contains("REPORTED_LATITUDE=" + tapped.latitude));
	}

	@Test
	public void formsThatTheClockOrTheLicenceRefuseAreRefused() throws Exception {
		run.server.setLicenseStatus(0, 3); // neither passive monitoring nor feedback licensed
		run.openMain();
		run.awaitRegistered();
		FeedbackActivity section = run.open(new Intent(run.app, FeedbackActivity.class));
		// without a feedback licence the choices are hidden behind the licence warning
		TextView warning = (TextView) section.findViewById(R.id.WarningMsg);
		assertEquals(View.VISIBLE, warning.getVisibility());
		assertEquals(run.app.getString(R.string.no_qoe_licences), warning.getText().toString());
		assertEquals(View.GONE, section.findViewById(R.id.FeedbackCategoryContainer).getVisibility());

		Intent form = new Intent(run.app, FeedbackSendFormActivity.class);
		Bundle extra = new Bundle();
		extra.putParcelable(FeedbackSendFormActivity.EXTRA_FEEDBACK_ITEM,
				new FeedbackEventItem(Types.UserFeedbackType.DropCall, Types.UserFeedbackCategory.Voice));
		form.putExtra(FeedbackSendFormActivity.EXTRA_FEEDBACK_ITEM, extra);
		FeedbackSendFormActivity activity = run.open(form);
		// a time in the future: a toast, the dialog stays open and "now" stays chosen
		activity.findViewById(R.id.Calendar).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		DateTimePicker picker = (DateTimePicker) dialog.findViewById(R.id.DateTimePicker);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		dialog.findViewById(R.id.SetDateTime).performClick();
		assertEquals(run.app.getString(R.string.invalid_date_time), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertTrue(activity.findViewById(R.id.Now).isSelected());
		dialog.findViewById(R.id.CancelDialog).performClick();
		assertFalse(dialog.isShowing());

		// sent anyway: without a licence nothing is stored
		activity.findViewById(R.id.Send).performClick();
		idle();
		assertTrue(UserFeedbackReport.findAll().isEmpty());
	}

	@Test
	public void historyListsStoredReportsNewestFirst() throws Exception {
		run.server.setLicenseStatus(2, 3);
		run.openMain();
		run.awaitRegistered();
		long now = System.currentTimeMillis();
		// two reports as the engine stores them, the older one with a position
		run.core.coreTasks.recorder.logFeedback(new FeedbackEvent(now, FeedbackEventType.EchoInCall,
				FeedbackEvent.EventCategory.FEEDBACK, now - 7200000L, new LatLng(-16.5, -68.15), false, null));
		run.core.coreTasks.recorder.logFeedback(new FeedbackEvent(now, FeedbackEventType.BadVideoQuality,
				FeedbackEvent.EventCategory.NETWORK, now - 60000L, null, false, null));

		FeedbackActivity section = run.open(new Intent(run.app, FeedbackActivity.class));
		((ViewPager) section.findViewById(R.id.viewpager)).setCurrentItem(1);
		final ListView list = (ListView) section.findViewById(android.R.id.list);
		run.waitFor("the history is loaded", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 2;
			}
		});
		assertEquals(View.GONE, section.findViewById(R.id.Empty).getVisibility());
		View newest = list.getAdapter().getView(0, null, list);
		View oldest = list.getAdapter().getView(1, null, list);
		assertEquals("Bad video quality", text(newest, R.id.Feedback));
		assertEquals(run.app.getString(R.string.data), text(newest, R.id.Type));
		assertEquals("Echo in call", text(oldest, R.id.Feedback));
		assertEquals(run.app.getString(R.string.telephony), text(oldest, R.id.Type));
		assertEquals(java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(now - 7200000L),
				text(oldest, R.id.Time));

		// a report with a position opens it on the map
		oldest.findViewById(R.id.MainRowContainer).performClick();
		idle();
		assertNotNull(section.getSupportFragmentManager().findFragmentByTag("feedback_map_position_fragment"));
		assertTrue(section.getSupportFragmentManager().findFragmentByTag("feedback_map_position_fragment") instanceof FeedbackPositionDialog);
	}

	private static <T extends Fragment> T fragmentOf(FragmentActivity activity, Class<T> cls) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(fragment)) {
				return cls.cast(fragment);
			}
		}
		throw new AssertionError("no " + cls.getSimpleName() + " shown");
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the row that shows the text (the row is the text's parent). */
	private static void click(Activity activity, String label) {
		List<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText((ArrayList<View>) found, label, View.FIND_VIEWS_WITH_TEXT);
		assertFalse("a row shows " + label, found.isEmpty());
		((View) found.get(0).getParent()).performClick();
	}

	private static GoogleMap mapOf(SupportMapFragment fragment) {
		final GoogleMap[] map = new GoogleMap[1];
		fragment.getMapAsync(new OnMapReadyCallback() {
			public void onMapReady(GoogleMap googleMap) {
				map[0] = googleMap;
			}
		});
		idle();
		assertNotNull(map[0]);
		return map[0];
	}

	private static View firstPlainView(View view) {
		if (!(view instanceof ViewGroup)) {
			return view;
		}
		ViewGroup group = (ViewGroup) view;
		for (int i = 0; i < group.getChildCount(); i++) {
			View found = firstPlainView(group.getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A finger's tap on the map's surface; returns the position under it. */
	private static LatLng tap(GoogleMap map, View surface, int x, int y) {
		LatLng position = map.getProjection().fromScreenLocation(new Point(x, y));
		long t = SystemClock.uptimeMillis();
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		return position;
	}

	private static String unzip(byte[] zip) throws Exception {
		StringBuilder all = new StringBuilder();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		ZipEntry entry;
		byte[] buffer = new byte[8192];
		while ((entry = in.getNextEntry()) != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			all.append("== ").append(entry.getName()).append('\n').append(out.toString("UTF-8")).append('\n');
		}
		return all.toString();
	}
}

package ch.dorlevan.nxdroid.app.ui.selfcare.datausage;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import bo.com.viva.velocimetro.R;
import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.app.ui.selfcare.datausage.assistant.DataUsageAssistantActivity;
import ch.dorlevan.nxdroid.core.export.DataPlanRunnable;
import ch.dorlevan.nxdroid.core.model.TrafficSummary;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.Settings;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.events.listener.ReportListener;
import ch.dorlevan.nxdroid.lib.reports.EventReport;
import ch.dorlevan.nxdroid.lib.reports.TaskReport;
import ch.dorlevan.nxdroid.views.SegmentedBarView;

import com.github.mikephil.charting.charts.BarChart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My data usage as the drawer opens it, on the engine registered with the server's stand-in and
 * with traffic recorded as the engine records it: the first visit asks for the plan in the
 * assistant, and once saved the overview shows the plan period's mobile traffic against the plan
 * and the engine alerts at the chosen threshold.
 */
@RunWith(RobolectricTestRunner.class)
public class DataUsageTest {

	private static final long MB = 1024L * 1024L;
	private static final long GB = 1024L * MB;

	@Rule
	public final EngineRun run = new EngineRun();

	@Test
	public void savedPlanSetsThePeriodAndTheAlertOfTheOverview() throws Exception {
		run.openMain();
		run.awaitRegistered();
		// the plan period will start today (on the 28th when later in the month): traffic of the day
		// before it is out of the period, today's is in
		Calendar today = Calendar.getInstance();
		int startDay = Math.min(today.get(Calendar.DAY_OF_MONTH), 28);
		Calendar before = Calendar.getInstance();
		before.set(Calendar.DAY_OF_MONTH, startDay);
		before.add(Calendar.DAY_OF_MONTH, -1);
		record(today, 300 * MB, false);
		record(today, 50 * MB, true);
		record(before, 200 * MB, false);

		ActivityController<DataUsageActivity> overview = Robolectric.buildActivity(DataUsageActivity.class,
				new Intent(run.app, DataUsageActivity.class)).setup();
		// before the plan is saved: the default plan (2 GB) from the first of the month
		final TextView detail = (TextView) overview.get().findViewById(R.id.ConsumptionDetail);
		run.waitFor("the plan usage is shown", new Callable<Boolean>() {
			public Boolean call() {
				return detail.getText().length() > 0;
			}
		});
		assertEquals(before.get(Calendar.MONTH) == today.get(Calendar.MONTH) ? "500 MB / 2 GB" : "300 MB / 2 GB",
				detail.getText().toString());
		Intent assistantIntent = shadowOf(overview.get()).getNextStartedActivityForResult().intent;
		assertEquals(DataUsageAssistantActivity.class.getName(), assistantIntent.getComponent().getClassName());

		DataUsageAssistantActivity assistant = run.open(assistantIntent);
		EditText plan = (EditText) assistant.findViewById(R.id.edit_data_plan);
		plan.setText("1");
		plan.onEditorAction(EditorInfo.IME_ACTION_DONE);
		TextView day = (TextView) assistant.findViewById(R.id.CalendarDay);
		while (Integer.parseInt(day.getText().toString()) < startDay) {
			assistant.findViewById(R.id.AddDayButton).performClick();
		}
		((SeekBar) assistant.findViewById(R.id.DataPlanLimitNotificationThresholdSeekBar)).setProgress(25);
		assertEquals("256 MB", ((TextView) assistant.findViewById(R.id.ThresholdNumericEditText)).getText().toString());
		assistant.findViewById(R.id.data_plan_button).performClick();
		assertTrue(assistant.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(assistant).getResultCode());
		assertEquals(GB, Settings.getMobileDataPlan(run.app));
		assertEquals(startDay, Settings.getMobileDataPlanStartDay(run.app));

		shadowOf(overview.get()).receiveResult(assistantIntent, Activity.RESULT_OK, new Intent());
		run.waitFor("the saved plan's usage is shown", new Callable<Boolean>() {
			public Boolean call() {
				return detail.getText().toString().endsWith("/ 1 GB");
			}
		});
		// this period's mobile traffic against the plan: 300 MB of 1 GB, 29 %
		assertEquals("300 MB / 1 GB", detail.getText().toString());
		SegmentedBarView bar = (SegmentedBarView) overview.get().findViewById(R.id.UsageBar);
		assertEquals(29f, bar.getSegmentPercent(0), 0f);
		assertEquals(71f, bar.getSegmentPercent(1), 0f);
		// the month's chart: today's mobile bar is the tallest
		final BarChart chart = (BarChart) firstOf(overview.get().findViewById(R.id.Chart), BarChart.class);
		run.waitFor("the month is charted", new Callable<Boolean>() {
			public Boolean call() {
				return chart.getData() != null && chart.getData().getYMax() > 0;
			}
		});
		assertEquals(300 * MB, chart.getData().getYMax(), 1f);

		// the engine's data plan check: 300 MB is past 25 % of the plan, not past the plan
		final List<Types.EventType> alerts = new CopyOnWriteArrayList<Types.EventType>();
		NxDroid.sharedInstance().addReportListener(new ReportListener() {
			@Override
			public void onEventReport(EventReport report) {
				alerts.add(report.getType());
			}

			@Override
			public void onNewTaskReport(TaskReport taskReport) {
			}

			@Override
			public void onLogAgentFeedbackReport() {
			}

			@Override
			public void onLogAgentCallReport() {
			}

			@Override
			public void onLogAgentJobReport() {
			}
		});
		new DataPlanRunnable(run.core.services.deviceStats).run();
		run.waitFor("the threshold alert is reported", new Callable<Boolean>() {
			public Boolean call() {
				return alerts.contains(Types.EventType.DataPlanThresholdReached);
			}
		});
		assertFalse(alerts.contains(Types.EventType.DataPlanLimit));
	}

	@Test
	public void emptyOrNonNumericPlanIsRefused() throws Exception {
		run.openMain();
		run.awaitRegistered();
		DataUsageAssistantActivity assistant = run.open(new Intent(run.app, DataUsageAssistantActivity.class));
		EditText plan = (EditText) assistant.findViewById(R.id.edit_data_plan);
		plan.requestFocus();
		plan.setText("");
		// letters do not go into the field; digits do
		type(plan, KeyEvent.KEYCODE_A);
		type(plan, KeyEvent.KEYCODE_X);
		assertEquals("", plan.getText().toString());
		type(plan, KeyEvent.KEYCODE_5);
		assertEquals("5", plan.getText().toString());
		// an empty field is replaced by 2 GB when it is committed
		plan.setText("");
		plan.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("2", plan.getText().toString());
		assertTrue(((android.widget.RadioButton) assistant.findViewById(R.id.gb_button)).isChecked());
		// a threshold of 0 % is raised to 1 %
		((SeekBar) assistant.findViewById(R.id.DataPlanLimitNotificationThresholdSeekBar)).setProgress(0);
		assertEquals(1, ((SeekBar) assistant.findViewById(R.id.DataPlanLimitNotificationThresholdSeekBar)).getProgress());
		assertEquals("(1 %)", ((TextView) assistant.findViewById(R.id.ThresholdPercentageTextView)).getText().toString());
		assistant.findViewById(R.id.data_plan_button).performClick();
		assertEquals(2 * GB, Settings.getMobileDataPlan(run.app));
		assertEquals(1, Settings.getMobileDataPlanThreshold(run.app));
		// a size typed while the field keeps the focus is the one that Start saves
		plan.setText("3");
		assistant.findViewById(R.id.data_plan_button).performClick();
		assertEquals(3 * GB, Settings.getMobileDataPlan(run.app));
	}

	private static void type(EditText field, int keyCode) {
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** Traffic of one app on one day, as the engine's traffic collector saves it. */
	private void record(Calendar day, long bytesDown, boolean wifi) {
		TrafficSummary summary = new TrafficSummary(10123, "Video", "com.example.video");
		if (wifi) {
			summary.wifiDown = bytesDown;
			summary.bytesDownForegroundWifi = bytesDown;
		} else {
			summary.fourGDown = bytesDown;
			summary.bytesDownForegroundCellular = bytesDown;
		}
		run.core.persistence.trafficRecorder.saveTraffic(day.get(Calendar.DAY_OF_YEAR), day.get(Calendar.YEAR), summary, false);
	}

	private static android.view.View firstOf(android.view.View view, Class<?> cls) {
		if (cls.isInstance(view)) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				android.view.View found = firstOf(group.getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

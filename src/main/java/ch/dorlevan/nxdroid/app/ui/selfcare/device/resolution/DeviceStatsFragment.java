/*
 * Shows a device screen with a storage-usage bar and two line charts, one for CPU load and one for
 * battery level, each with its own time-resolution spinner. Choosing a resolution rebuilds that
 * chart's child fragment with matching x-axis labels. A LoadingFragment then runs a loader that
 * reads DeviceStatsReport history, buckets it into fixed slots and posts the values to the chart's
 * LineChartManager on the UI thread. Managers arrive only through onReady, so the loaders return
 * false until their chart has reported ready. At the NOW resolution the CPU chart is fed by a
 * cache listener instead of history, and the shared lock serializes onReady, live updates and the
 * drawing loops.
 */
package ch.dorlevan.nxdroid.app.ui.selfcare.device.resolution;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.NxDroidApp;
import ch.dorlevan.nxdroid.app.ui.common.LoadingFragment;
import ch.dorlevan.nxdroid.fragments.plots.axis.PlotDefaults;
import ch.dorlevan.nxdroid.fragments.plots.line.Configuration;
import ch.dorlevan.nxdroid.fragments.plots.line.LineChartFragment;
import ch.dorlevan.nxdroid.fragments.plots.line.LineChartManager;
import ch.dorlevan.nxdroid.fragments.plots.line.LineSeriesConfig;
import ch.dorlevan.nxdroid.lib.Cache;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.Settings;
import ch.dorlevan.nxdroid.lib.events.listener.CacheListener;
import ch.dorlevan.nxdroid.lib.reports.DeviceStatsReport;

import com.github.mikephil.charting.components.Legend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public final class DeviceStatsFragment extends Fragment implements
		LineChartFragment.ChartReadyListener {

	/**
	 * Current resolution of each chart; 0 means none has been recorded yet, since every Resolution
	 * constant is at least 1, and onResume reloads only a chart whose value is non-zero.
	 */
	private int cpuResolution;
	private int batteryResolution;
	private Resources resources;

	/**
	 * Each chart fragment and the manager it hands back in onReady; a manager stays null until
	 * then, and the matching loader returns false while it is.
	 */
	private LineChartFragment cpuPlot;
	private LineChartManager cpuDataSink;
	private LineChartFragment batteryPlot;
	private LineChartManager batteryDataSink;

	private Handler uiHandler;
	private Spinner cpuSpinner;
	private View rootView;
	/**
	 * Registered with NxDroid by CpuDataLoader only for the NOW resolution, and unregistered for
	 * the other resolutions and in onPause.
	 */
	private CacheListener cacheListener = new CpuCacheListener();

	/**
	 * Guards the hand-over of chart managers in onReady, the live CPU updates and the per-value
	 * drawing loops in the loaders' results.
	 */
	private Object lock = new Object();

	private Spinner batterySpinner;

	/**
	 * Series styling passed with every addValue; replaced each time the matching chart is rebuilt.
	 */
	private LineSeriesConfig cpuDataSet = null;
	private LineSeriesConfig batteryDataSet = null;

	/**
	 * Slot counts: hourly and live CPU charts use 30 points, the longer windows use 24.
	 */
	private static int DAY_POINT_COUNT = 24;
	private static int CPU_SAMPLE_COUNT = 30;

	/**
	 * Maps a Resolution constant to its localized spinner label, returning null without a context
	 * and an empty string for a value it does not know. getResolution performs the reverse lookup,
	 * so both must use the same string resources.
	 */
	private static String getResolutionLabel(int resolution, Context ctx) {
		String toReturn = null;
		if (ctx == null) {
			return null;
		}
		switch (resolution) {
		case Resolution.NOW:
			toReturn = ctx.getResources().getString(
					R.string.device_resolution_now);
			break;
		case Resolution.HOURLY:
			toReturn = ctx.getResources().getString(
					R.string.device_resolution_hourly);
			break;
		case Resolution.TWELVE_HOURS:
			toReturn = ctx.getResources().getString(
					R.string.device_resolution_twelve_hours);
			break;
		case Resolution.DAILY:
			toReturn = ctx.getResources().getString(
					R.string.device_resolution_daily);
			break;
		case Resolution.THREE_DAYS:
			toReturn = ctx.getResources().getString(
					R.string.device_resolution_three_days);
			break;
		case Resolution.WEEKLY:
			toReturn = ctx.getResources().getString(
					R.string.device_resolution_weekly);
			break;
		case Resolution.TWO_WEEKS:
			toReturn = ctx.getResources().getString(
					R.string.device_resolution_two_weeks);
			break;
		default:
			toReturn = "";
		}
		return toReturn;
	}

	/**
	 * Compares the given text against each localized label in turn. Returns 0 when there is no
	 * context and throws IllegalArgumentException when no label matches, for example for null
	 * text.
	 */
	static int getResolution(String resolutionStr, Context ctx) {
		int toReturn = 0;
		if (ctx == null) {
			return 0;
		}
		if (ctx.getResources().getString(R.string.device_resolution_now)
				.equals(resolutionStr)) {
			toReturn = Resolution.NOW;
		} else if (ctx.getResources()
				.getString(R.string.device_resolution_hourly)
				.equals(resolutionStr)) {
			toReturn = Resolution.HOURLY;
		} else if (ctx.getResources()
				.getString(R.string.device_resolution_twelve_hours)
				.equals(resolutionStr)) {
			toReturn = Resolution.TWELVE_HOURS;
		} else if (ctx.getResources()
				.getString(R.string.device_resolution_daily)
				.equals(resolutionStr)) {
			toReturn = Resolution.DAILY;
		} else if (ctx.getResources()
				.getString(R.string.device_resolution_three_days)
				.equals(resolutionStr)) {
			toReturn = Resolution.THREE_DAYS;
		} else if (ctx.getResources()
				.getString(R.string.device_resolution_weekly)
				.equals(resolutionStr)) {
			toReturn = Resolution.WEEKLY;
		} else if (ctx.getResources()
				.getString(R.string.device_resolution_two_weeks)
				.equals(resolutionStr)) {
			toReturn = Resolution.TWO_WEEKS;
		} else {
			throw new IllegalArgumentException(
					"No Resolution matches for given string: " + resolutionStr);
		}
		return toReturn;
	}

	/**
	 * Resolution codes run from 1 to 7 so that 0 can mark an unset field.
	 */
	public static final class Resolution {

		public static final int NOW = 0x01;
		public static final int HOURLY = 0x02;
		public static final int TWELVE_HOURS = 0x03;
		public static final int DAILY = 0x04;
		public static final int THREE_DAYS = 0x05;
		public static final int WEEKLY = 0x06;
		public static final int TWO_WEEKS = 0x07;

		private static final int[] VALUES = { NOW, HOURLY, TWELVE_HOURS, DAILY,
				THREE_DAYS, WEEKLY, TWO_WEEKS };

		/**
		 * Hands out a copy so callers cannot alter the shared VALUES array.
		 */
		public static int[] values() {
			return VALUES.clone();
		}

		protected Resolution() {
		}
	}

	/**
	 * Builds the CPU chart at NOW and the battery chart at HOURLY, then fills the spinners; the
	 * spinners only get their selection listeners later, in onReady.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		uiHandler = new Handler();
		rootView = inflater.inflate(R.layout.my_device, container, false);
		resources = getResources();
		int newResolution = Resolution.NOW;
		showCpuPlot(newResolution);
		cpuResolution = newResolution;
		cpuSpinner = (Spinner) rootView
				.findViewById(R.id.cpuResolutionSpinner);
		// When background monitoring is off in Settings, the spinner is disabled and made
		// unclickable, leaving the chart at its initial resolution.
		if (!Settings.getBackgroundMonitoring(getActivity())) {
			cpuSpinner.setEnabled(false);
			cpuSpinner.setClickable(false);
		}
		// The CPU spinner offers six resolutions, NOW through WEEKLY; TWO_WEEKS is offered by
		// neither spinner.
		List<String> resolutionOptions = new ArrayList<String>();
		resolutionOptions.add(getResolutionLabel(Resolution.NOW, getActivity()));
		resolutionOptions.add(getResolutionLabel(Resolution.HOURLY,
				getActivity()));
		resolutionOptions.add(getResolutionLabel(Resolution.TWELVE_HOURS,
				getActivity()));
		resolutionOptions.add(getResolutionLabel(Resolution.DAILY,
				getActivity()));
		resolutionOptions.add(getResolutionLabel(Resolution.THREE_DAYS,
				getActivity()));
		resolutionOptions.add(getResolutionLabel(Resolution.WEEKLY,
				getActivity()));

		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
				getActivity(), R.layout.spinner_item_custom, resolutionOptions);
		spinnerAdapter
				.setDropDownViewResource(R.layout.spinner_dropdown_item_custom);
		cpuSpinner.setAdapter(spinnerAdapter);

		// batteryResolution is not set here and stays 0, so onResume reloads the battery chart
		// only after a spinner selection has set it.
		newResolution = Resolution.HOURLY;
		showBatteryPlot(newResolution);
		batterySpinner = (Spinner) rootView
				.findViewById(R.id.batteryResolutionSpinner);
		if (!Settings.getBackgroundMonitoring(getActivity())) {
			batterySpinner.setEnabled(false);
			batterySpinner.setClickable(false);
		}
		// The battery spinner offers only TWELVE_HOURS, DAILY and THREE_DAYS.
		List<String> batteryResolutionOptions = new ArrayList<String>();
		batteryResolutionOptions.add(getResolutionLabel(
				Resolution.TWELVE_HOURS, getActivity()));
		batteryResolutionOptions.add(getResolutionLabel(Resolution.DAILY,
				getActivity()));
		batteryResolutionOptions.add(getResolutionLabel(Resolution.THREE_DAYS,
				getActivity()));

		ArrayAdapter<String> batterySpinnerAdapter = new ArrayAdapter<String>(
				getActivity(), R.layout.spinner_item_custom,
				batteryResolutionOptions);
		batterySpinnerAdapter
				.setDropDownViewResource(R.layout.spinner_dropdown_item_custom);
		batterySpinner.setAdapter(batterySpinnerAdapter);

		return rootView;
	}

	/**
	 * Shows storage usage as a whole percentage. Example: 25 free of 100 total gives free = 25.0
	 * and progress 75; 1 free of 3 gives 33.33, so 66.67 is truncated to 66. Nothing is shown when
	 * there is no cache or either size is missing.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		NxDroid nxDroid = NxDroid.sharedInstance();
		int progress = 0;
		if (nxDroid != null && nxDroid.getLatestCache() != null) {
			Long freespace = nxDroid.getLatestCache().getFreeStorageSpace();
			Long total = nxDroid.getLatestCache().getTotalStorageSpace();
			if (freespace != null && total != null) {
				double free = 0.0;
				free = (freespace / (double) total) * 100;
				progress = (int) (100 - free);
				ProgressBar PB = (ProgressBar) rootView
						.findViewById(R.id.progressBar);
				PB.setMax(100);
				PB.setProgress(progress);
				TextView tv = (TextView) rootView
						.findViewById(R.id.DiskSpaceLeft);
				tv.setText(progress + resources.getString(R.string.disk_space_used));
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops live CPU updates while the fragment is paused.
		NxDroid.sharedInstance().removeCacheListener(cacheListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Forces a rebuild and reload of each chart whose resolution is set; for a CPU chart at
		// NOW this re-registers the live listener through CpuDataLoader.
		if (isAdded()) {
			if (cpuResolution != 0) {
				updateResolution(cpuResolution, cpuPlot, true);
			}
			if (batteryResolution != 0) {
				updateResolution(batteryResolution, batteryPlot, true);
			}
		}
	}

	/**
	 * Matches the chart by identity against the current fragments, so a chart that is neither,
	 * such as one already replaced, is ignored. Unless forced, nothing happens when the resolution
	 * is unchanged. Otherwise the field is updated and the chart fragment replaced before a
	 * LoadingFragment in the chart's loading box starts the loader, which reads that field.
	 */
	public void updateResolution(int resolution, LineChartFragment lineChart,
			boolean forceReload) {
		if (lineChart == cpuPlot) {
			if (forceReload || resolution != cpuResolution) {
				cpuResolution = resolution;
				showCpuPlot(cpuResolution);
				LoadingFragment dialog = LoadingFragment.newInstance(
						getChildFragmentManager(), (ViewGroup) rootView
								.findViewById(R.id.CpuLoadingBox),
						new CpuDataLoader(getActivity()));
				dialog.startLoading();
			}
		} else if (lineChart == batteryPlot) {
			if (forceReload || resolution != batteryResolution) {
				showBatteryPlot(resolution);
				batteryResolution = resolution;
				LoadingFragment dialog = LoadingFragment.newInstance(
						getChildFragmentManager(), (ViewGroup) rootView
								.findViewById(R.id.BatteryLoadingBox),
						new BatteryDataLoader());
				dialog.startLoading();
			}
		}
	}

	/**
	 * Each call creates a fresh chart fragment and series config and swaps it into the container;
	 * the fragment gets this one as its ready listener, so onReady later stores its manager and
	 * re-attaches the spinner listener.
	 */
	private void showCpuPlot(int resolution) {
		Configuration config = buildConfiguration(resolution);
		cpuDataSet = createDataSet();
		cpuPlot = LineChartFragment.newInstance(config, this);
		FragmentTransaction trans = getChildFragmentManager()
				.beginTransaction();
		trans.replace(R.id.CpuPlotContainer, cpuPlot);
		trans.commit();
	}

	private void showBatteryPlot(int resolution) {
		Configuration config = buildConfiguration(resolution);
		batteryDataSet = createDataSet();
		batteryPlot = LineChartFragment.newInstance(config, this);
		FragmentTransaction trans = getChildFragmentManager()
				.beginTransaction();
		trans.replace(R.id.BatteryPlotContainer, batteryPlot);
		trans.commit();
	}

	/**
	 * Fixed chart styling plus x-axis labels for the chosen window. Every timed case starts from
	 * the current time rounded down to a whole hour, steps back by the window and writes one label
	 * per slot.
	 */
	private Configuration buildConfiguration(int resolution) {
		Configuration config = new Configuration();
		config.animateXYEnabled = true;
		config.animateXDuration = 2000;
		config.animateYDuration = 2000;
		config.backgroundColor = ContextCompat.getColor(getContext(),
				R.color.page);
		config.xTextColor = ContextCompat.getColor(getContext(),
				R.color.text);
		config.leftTextColor = ContextCompat.getColor(getContext(),
				R.color.text);
		config.legendTextColor = ContextCompat.getColor(getContext(),
				R.color.text);
		config.touchEnabled = true;
		config.dragEnabled = false;
		config.scaleEnabled = false;
		config.pinchZoom = false;
		config.drawGridBackground = false;
		config.legendLayout = 103;
		config.legendAxis = -1;
		config.autoScale = true;
		config.minValue = 0;
		config.drawXGridLines = false;
		config.drawLeftGridLines = true;
		config.showXAxisLine = true;
		config.drawYAxisLine = true;
		config.descriptionEnabled = true;
		config.description = "";
		config.formatterType = PlotDefaults.DEFAULT_FORMATTER;
		config.drawXLabels = true;
		config.drawLeftLabels = true;
		config.drawValues = false;
		config.xLabelSpacing = 1;
		config.legendEnabled = false;
		config.legendPosition = Legend.LegendPosition.BELOW_CHART_LEFT;
		config.noDataText = "";
		config.noDataText = resources.getString(R.string.no_data);
		config.initialData = null;
		config.xLabels = new ArrayList<String>();
		final Calendar cal = new GregorianCalendar();
		switch (resolution) {
		case Resolution.NOW:
			// NOW: 29 labels from -30 to -2 followed by the localized now label, 30 in all, one
			// per live sample slot.
			for (int i = CPU_SAMPLE_COUNT; i > 1; i--) {
				config.xLabels.add("-" + i);
			}
			config.xLabels.add(resources.getString(R.string.now));
			break;
		case Resolution.HOURLY:
			// Rounds down to the hour through whole seconds. Example: 10:47:12 becomes 10:00:00,
			// the window starts at 09:00, the interval is 3,600,000 / 30 = 120,000 ms, and the
			// labels read minutes 00, 02, ... 58.
			final long currentHourMillis = 1000L * 3600L
					* (((int) (System.currentTimeMillis() / 1000L)) / 3600L);
			cal.setTimeInMillis(currentHourMillis);
			cal.add(Calendar.HOUR_OF_DAY, -1);
			final Date initialTimeStampHourly = new Date(
					cal.getTimeInMillis());
			long intervalHourly = (currentHourMillis - initialTimeStampHourly
					.getTime()) / CPU_SAMPLE_COUNT;
			for (int i = 0; i < CPU_SAMPLE_COUNT; i++) {
				Date dateTime = new Date(
						initialTimeStampHourly.getTime() + i * intervalHourly);
				SimpleDateFormat simpleDate = new SimpleDateFormat("mm",
						Locale.getDefault());
				config.xLabels.add(simpleDate.format(dateTime));
			}
			break;
		case Resolution.TWELVE_HOURS:
			// Twelve hours over 24 slots gives 30-minute steps, so with the hour-only format each
			// hour label appears twice.
			final long currentHourMillisTwelveHours = 1000L * 3600L
					* (((int) (System.currentTimeMillis() / 1000L)) / 3600L);
			cal.setTimeInMillis(currentHourMillisTwelveHours);
			cal.add(Calendar.HOUR_OF_DAY, -12);
			final Date initialTimeStampTwelveHours = new Date(
					cal.getTimeInMillis());
			long intervalTwelveHours = (currentHourMillisTwelveHours - initialTimeStampTwelveHours
					.getTime()) / DAY_POINT_COUNT;
			for (int a = 0; a < DAY_POINT_COUNT; a++) {
				Date dateTime = new Date(initialTimeStampTwelveHours.getTime()
						+ a * intervalTwelveHours);
				SimpleDateFormat simpleDateTwelveHours = new SimpleDateFormat(
						"HH", Locale.getDefault());
				config.xLabels.add(simpleDateTwelveHours.format(dateTime));
			}
			break;
		case Resolution.DAILY:
			// One day over 24 slots gives one label per hour.
			final long currentHourMillisDaily = 1000L * 3600L
					* (((int) (System.currentTimeMillis() / 1000L)) / 3600L);
			cal.setTimeInMillis(currentHourMillisDaily);
			cal.add(Calendar.DAY_OF_MONTH, -1);
			final Date initialTimeStampDaily = new Date(cal.getTimeInMillis());
			long intervalDaily = (currentHourMillisDaily - initialTimeStampDaily
					.getTime()) / DAY_POINT_COUNT;
			for (int b = 0; b < DAY_POINT_COUNT; b++) {
				Date dateTime = new Date(initialTimeStampDaily.getTime() + b
						* intervalDaily);
				SimpleDateFormat simpleDateD = new SimpleDateFormat("HH",
						Locale.getDefault());
				config.xLabels.add(simpleDateD.format(dateTime));
			}
			break;
		case Resolution.THREE_DAYS:
			// Three days over 24 slots gives 3-hour steps; label spacing is raised to 5 for this
			// window only.
			config.xLabelSpacing = 5;
			final long currentHourMillisThreeDays = 1000L * 3600L
					* (((int) (System.currentTimeMillis() / 1000L)) / 3600L);
			cal.setTimeInMillis(currentHourMillisThreeDays);
			cal.add(Calendar.DAY_OF_MONTH, -3);
			final Date initialTimeStampTD = new Date(cal.getTimeInMillis());
			long intervalThreeDays = (currentHourMillisThreeDays - initialTimeStampTD
					.getTime()) / DAY_POINT_COUNT;
			for (int c = 0; c < DAY_POINT_COUNT; c++) {
				Date dateTime = new Date(initialTimeStampTD.getTime() + c
						* intervalThreeDays);
				SimpleDateFormat simpleDateTD = new SimpleDateFormat("",
						Locale.getDefault());
				config.xLabels.add(simpleDateTD.format(dateTime));
			}
			break;
		case Resolution.WEEKLY:
			// One week over 24 slots gives 7-hour steps.
			final long currentHourMillisWeekly = 1000L * 3600L
					* (((int) (System.currentTimeMillis() / 1000L)) / 3600L);
			cal.setTimeInMillis(currentHourMillisWeekly);
			cal.add(Calendar.DAY_OF_MONTH, -7);
			final Date initialTimeStampWeekly = new Date(cal.getTimeInMillis());
			long intervalWeekly = (currentHourMillisWeekly - initialTimeStampWeekly
					.getTime()) / DAY_POINT_COUNT;
			for (int d = 0; d < DAY_POINT_COUNT; d++) {
				Date dateTime = new Date(initialTimeStampWeekly.getTime() + d
						* intervalWeekly);
				SimpleDateFormat simpleDateW = new SimpleDateFormat("",
						Locale.getDefault());
				config.xLabels.add(simpleDateW.format(dateTime));
			}
			break;
		default:
			// Any other value, including TWO_WEEKS, gets 31 empty labels because the loop runs
			// from 0 through 30.
			for (int i = 0; i <= CPU_SAMPLE_COUNT; i++) {
				config.xLabels.add("");
			}

		}
		return config;
	}

	/**
	 * Line style shared by both charts: no point circles or fill, straight segments, width 2, in
	 * the primary color.
	 */
	private LineSeriesConfig createDataSet() {
		LineSeriesConfig dataSet = new LineSeriesConfig();
		dataSet.label = null;
		dataSet.drawCircles = false;
		dataSet.lineWidth = 2f;
		dataSet.drawFilled = false;
		dataSet.drawCubic = false;
		dataSet.cubicIntensity = 0.1f;
		dataSet.color = ContextCompat.getColor(getContext(),
				R.color.primary);
		dataSet.fillColor = ContextCompat.getColor(getContext(),
				R.color.primary);
		return dataSet;
	}

	/**
	 * Bound to one chart fragment; turns the picked label back into a Resolution through
	 * getResolution and asks for an unforced update, so picking the current resolution again does
	 * nothing.
	 */
	public final class ResolutionSelectionListener implements
			AdapterView.OnItemSelectedListener {

		LineChartFragment plot;

		public ResolutionSelectionListener(LineChartFragment plot) {
			super();
			this.plot = plot;
		}

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			String selected = arg0.getItemAtPosition(arg2).toString();
			DeviceStatsFragment.this.updateResolution(
					getResolution(selected, getActivity()), plot, false);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}

	}

	/**
	 * Called by each chart fragment once ready; stores its manager under the lock so loaders and
	 * live updates see it, and attaches the spinner listener only after that.
	 */
	@Override
	public void onReady(LineChartManager manager, LineChartFragment fragment) {
		synchronized (lock) {
			if (fragment == cpuPlot) {
				cpuDataSink = manager;
				cpuSpinner
						.setOnItemSelectedListener(new ResolutionSelectionListener(
								cpuPlot));
			} else if (fragment == batteryPlot) {
				batteryDataSink = manager;
				batterySpinner
						.setOnItemSelectedListener(new ResolutionSelectionListener(
								batteryPlot));
			}

		}
	}

	/**
	 * Acts only while the CPU chart is at NOW, handing the drawing to the UI handler.
	 */
	private final class CpuCacheListener extends CacheListener {

		@Override
		public void onCachePublished(final Cache cache) {
			synchronized (lock) {
				if (cpuResolution == Resolution.NOW) {
					uiHandler.post(new Runnable() {
						public void run() {
							final long secsDelta = cache.getSecsDelta();
							long maxDelta = 30;
							int delta = 0;
							// The seconds since the previous cache, capped at 30, decide how many
							// empty steps come before the new value: a delta of 5 gives 4
							// refreshes, a delta of 100 is capped and gives 29, and a delta of 1
							// or less gives none.
							long adjustedDelta = secsDelta <= maxDelta ? secsDelta
									: maxDelta;
							while (delta < adjustedDelta - 1) {
								cpuDataSink.refresh();
								delta++;
							}
							// A cache without CPU load is plotted as 0.
							if (cache.getCpuLoad() != null) {
								cpuDataSink.addValue(cache.getCpuLoad()
										.floatValue(), cpuDataSet);
							} else {
								cpuDataSink.addValue(0.0f, cpuDataSet);
							}

						}
					});
				}

			}

		}

	}

	/**
	 * Fetches CPU history for the selected resolution in load, then draws it in onResult; the two
	 * share cpuValues.
	 */
	private final class CpuDataLoader implements LoadingFragment.TaskCallback {

		private List<Integer> cpuValues;
		private Context context;

		public CpuDataLoader(Context ctx) {
			this.context = ctx;
		}

		@Override
		public Boolean load() {
			// Returns false until onReady has supplied the manager for the current CPU chart.
			if (cpuDataSink == null) {
				return false;
			} else {
				if (cpuResolution == Resolution.NOW) {
					// NOW uses the live listener plus the values held by the app's cache helper
					// instead of report history.
					NxDroid.sharedInstance().addCacheListener(cacheListener);
					cpuValues = ((NxDroidApp) context.getApplicationContext()).cacheHelper
							.getCpuLoads();
				} else {
					// Cargar data para uno de los otros plots
					cpuValues = new ArrayList<Integer>();
					NxDroid.sharedInstance().removeCacheListener(cacheListener);

					Calendar cal = GregorianCalendar.getInstance();
					// The window ends at the current time rounded down to the hour; cal moves back
					// to the window start below.
					long currentHourMillis = 1000L
							* 3600
							* (((int) (System.currentTimeMillis() / 1000L)) / 3600L);
					cal.setTimeInMillis(currentHourMillis);
					int millisInterval = Integer.MAX_VALUE;
					long fillingInterval = 0;
					boolean aggregated = false;
					switch (cpuResolution) {
					case Resolution.HOURLY:
						cal.add(Calendar.HOUR, -1);
						// Slot length is window divided by slot count: 3,600,000 / 30 = 120,000 ms
						// for HOURLY, 1,800,000 for TWELVE_HOURS, 3,600,000 for DAILY, 10,800,000
						// for THREE_DAYS and 25,200,000 for WEEKLY.
						millisInterval = (((int) currentHourMillis) - ((int) cal
								.getTimeInMillis()))
								/ CPU_SAMPLE_COUNT;
						break;
					case Resolution.TWELVE_HOURS:
						cal.add(Calendar.HOUR, -12);
						millisInterval = (((int) currentHourMillis) - ((int) cal
								.getTimeInMillis()))
								/ DAY_POINT_COUNT;
						// fillingInterval moves the query start earlier so reports just before the
						// first boundary are accumulated into the first slot. It is 28, 58 and 178
						// minutes against 30, 60 and 180-minute slots, 558 minutes for WEEKLY's
						// 420-minute slots, and 0 for HOURLY.
						fillingInterval = 28 * 60 * 1000;
						break;
					case Resolution.DAILY:
						cal.add(Calendar.HOUR, -24);
						millisInterval = (((int) currentHourMillis) - ((int) cal
								.getTimeInMillis()))
								/ DAY_POINT_COUNT;
						fillingInterval = 58 * 60 * 1000;
						break;
					case Resolution.THREE_DAYS:
						cal.add(Calendar.HOUR, -72);
						millisInterval = (((int) currentHourMillis) - ((int) cal
								.getTimeInMillis()))
								/ DAY_POINT_COUNT;
						fillingInterval = 178 * 60 * 1000;
						break;
					case Resolution.WEEKLY:
						cal.add(Calendar.HOUR, -168);
						millisInterval = (((int) currentHourMillis) - ((int) cal
								.getTimeInMillis()))
								/ DAY_POINT_COUNT;
						fillingInterval = 558 * 60 * 1000;
						break;
					default:
						// Any other resolution, such as TWO_WEEKS, queries from 0 to 0 with slot
						// length Integer.MAX_VALUE.
						cal.setTimeInMillis(0);
						currentHourMillis = 0;
						break;
					}
					// Windows of a day or more request aggregated reports from DeviceStatsReport.
					aggregated = cpuResolution == Resolution.DAILY
							|| cpuResolution == Resolution.THREE_DAYS
							|| cpuResolution == Resolution.WEEKLY
							|| cpuResolution == Resolution.TWO_WEEKS;

					List<DeviceStatsReport> cpuLoadHistoryAux;
					cpuLoadHistoryAux = DeviceStatsReport
							.findFromDateToDate(new Date(cal.getTimeInMillis()
									- fillingInterval), new Date(currentHourMillis),
									aggregated);
					if (cpuLoadHistoryAux != null && cpuLoadHistoryAux.size() > 0) {
						// timestampToLog is the end of the slot being filled. Example for HOURLY
						// with start T: a report at T-60,000 with load 40 is accumulated. The
						// next, at T+130,000, closes that slot with 40, moves the boundary to
						// T+120,000, adds one null while advancing to T+240,000 and then starts a
						// new slot with its own load.
						long timestampToLog = cal.getTimeInMillis();
						int acumulated = 0;
						int acumulatedCpu = 0;
						for (DeviceStatsReport dsr : cpuLoadHistoryAux) {

							if (dsr.getTimestamp() > timestampToLog) {
								// Close the pending slot and fill skipped slots with nulls
								if (acumulated > 0) {
									// The slot average uses integer division: loads 41 and 40 give
									// 40.
									cpuValues.add(acumulatedCpu / acumulated);
									timestampToLog += millisInterval;
									acumulated = 0;
									acumulatedCpu = 0;
								}
								while (dsr.getTimestamp() > timestampToLog) {
									timestampToLog += millisInterval;
									cpuValues.add(null);
								}
							}
							if (dsr.getCpu() != null) {
								acumulatedCpu += dsr.getCpu();
								acumulated++;
							}
							// A report exactly on a boundary closes the slot; with no non-null
							// load in it, the slot becomes null.
							if (dsr.getTimestamp() == timestampToLog) {
								if (acumulated > 0) {
									cpuValues.add(acumulatedCpu / acumulated);
								} else {
									cpuValues.add(null);
								}
								timestampToLog += millisInterval;
								acumulated = 0;
								acumulatedCpu = 0;
							}
						}
						// A partial last slot is still emitted.
						if (acumulated > 0) {
							cpuValues.add(acumulatedCpu / acumulated);
						}
						// Pads with nulls up to slot count plus one entries: 12 HOURLY values get
						// 30 - 12 + 1 = 19 nulls, 31 in all. Nothing is padded when the query
						// returns no reports, which leaves the list empty.
						int missing = (cpuResolution == Resolution.HOURLY ? CPU_SAMPLE_COUNT
								: DAY_POINT_COUNT) - cpuValues.size() + 1;
						if (missing > 0) {
							for (int i = 0; i < missing; i++) {
								cpuValues.add(null);
							}
						}

					}

				}
				return true;
			}
		}

		@Override
		public void onResult(Boolean loadResult) {
			// Copies the list before posting, so the drawing loop on the UI thread iterates a
			// fixed snapshot.
			final List<Integer> snapshot = new ArrayList<Integer>(cpuValues);
			uiHandler.post(new Runnable() {
				public void run() {
					int samplesMissed = 0;
					// -1 marks that no value has been drawn yet, so nulls before the first value
					// are dropped, as are nulls after the last one.
					float previousSample = -1.0f;
					for (int i = 0; i < snapshot.size(); i++) {
						synchronized (lock) {
							if (snapshot.get(i) == null) {
								samplesMissed++;
								continue;
							} else {
								float currentSample = snapshot.get(i)
										.floatValue();
								// A single missing sample is interpolated; longer gaps only advance the chart
								if (samplesMissed > 0
										&& previousSample != -1.0f) {
									double increment = (currentSample - previousSample)
											/ samplesMissed;
									for (int currentSampleMissed = 1; currentSampleMissed <= samplesMissed; currentSampleMissed++) {
										if (samplesMissed == 1) {
											// Example: previous 40, one null, current 60 gives
											// increment 20 and an added value of 1 * 20 + 40 = 60,
											// cut to a whole number, before the current 60 is
											// added.
											float newValue = (int) ((currentSampleMissed * increment) + previousSample);
											cpuDataSink.addValue(newValue,
													cpuDataSet);
										} else {
											cpuDataSink.refresh();
										}
									}
								}
								cpuDataSink.addValue(Float.valueOf(currentSample),
										cpuDataSet);
								samplesMissed = 0;
								previousSample = currentSample;
							}
						}
					}

				}
			});

		}

		@Override
		public String getMessage() {
			// Falls back to empty text while resources are not yet set.
			return resources == null ? "" : resources
					.getString(R.string.loading);
		}

	}

	/**
	 * Battery counterpart of CpuDataLoader with no live mode; each slot holds a level picked from
	 * its readings rather than an average.
	 */
	private final class BatteryDataLoader implements LoadingFragment.TaskCallback {

		private ArrayList<Integer> batteryValues;

		public BatteryDataLoader() {
		}

		@Override
		public Boolean load() {
			if (batteryDataSink == null) {
				return false;
			} else {
				batteryValues = new ArrayList<Integer>();
				boolean aggregated = false;
				aggregated = batteryResolution == Resolution.DAILY
						|| batteryResolution == Resolution.THREE_DAYS
						|| batteryResolution == Resolution.WEEKLY
						|| batteryResolution == Resolution.TWO_WEEKS;
				Calendar cal = GregorianCalendar.getInstance();
				// The window ends at the current time cut to whole seconds, further rounded down
				// to the hour for windows of a day or more.
				long timestamp = 1000L * (System.currentTimeMillis() / 1000L);
				if (aggregated) {
					timestamp = (timestamp / 3600000L) * 3600000L;
				}
				cal.setTimeInMillis(timestamp);
				int millisInterval = Integer.MAX_VALUE;
				// Slot lengths and fillingInterval values match those of CpuDataLoader for the
				// same resolution.
				long fillingInterval = 0;
				switch (batteryResolution) {
				case Resolution.HOURLY:
					cal.add(Calendar.HOUR, -1);
					millisInterval = (((int) timestamp) - ((int) cal
							.getTimeInMillis()))
							/ CPU_SAMPLE_COUNT;
					break;
				case Resolution.TWELVE_HOURS:
					cal.add(Calendar.HOUR, -12);
					millisInterval = (((int) timestamp) - ((int) cal
							.getTimeInMillis()))
							/ DAY_POINT_COUNT;
					fillingInterval = 28 * 60 * 1000;
					break;
				case Resolution.DAILY:
					cal.add(Calendar.HOUR, -24);
					millisInterval = (((int) timestamp) - ((int) cal
							.getTimeInMillis()))
							/ DAY_POINT_COUNT;
					fillingInterval = 58 * 60 * 1000;
					break;
				case Resolution.THREE_DAYS:
					cal.add(Calendar.HOUR, -72);
					millisInterval = (((int) timestamp) - ((int) cal
							.getTimeInMillis()))
							/ DAY_POINT_COUNT;
					fillingInterval = 178 * 60 * 1000;
					break;
				case Resolution.WEEKLY:
					cal.add(Calendar.HOUR, -168);
					millisInterval = (((int) timestamp) - ((int) cal
							.getTimeInMillis()))
							/ DAY_POINT_COUNT;
					fillingInterval = 558 * 60 * 1000;
					break;
				default:
					// Other resolutions query from 0 to 0.
					timestamp = 0;
					cal.setTimeInMillis(timestamp);
					break;
				}

				List<DeviceStatsReport> cpuLoadHistoryAux;
				cpuLoadHistoryAux = DeviceStatsReport
						.findFromDateToDate(new Date(cal.getTimeInMillis()
								- fillingInterval), new Date(timestamp),
								aggregated);
				if (cpuLoadHistoryAux != null && cpuLoadHistoryAux.size() > 0) {
					long timestampToLog = cal.getTimeInMillis();
					int acumulated = 0;
					int acumulatedBattery = 0;
					float minBattery = Float.MAX_VALUE;
					float maxBattery = Float.MIN_VALUE;
					for (DeviceStatsReport dsr : cpuLoadHistoryAux) {
						// Same slot walk as in CpuDataLoader: crossing a boundary emits the
						// pending slot, then one null for each further boundary passed.
						if (dsr.getTimestamp() > timestampToLog) {
							// Close the pending slot and fill skipped slots with nulls
							if (acumulated > 0) {
								batteryValues.add(acumulatedBattery);
								acumulated = 0;
								acumulatedBattery = 0;
								timestampToLog += millisInterval;
								// Min and max restart with each slot.
								minBattery = Float.MAX_VALUE;
								maxBattery = Float.MIN_NORMAL;
							}
							while (dsr.getTimestamp() > timestampToLog) {
								timestampToLog += millisInterval;
								batteryValues.add(null);
							}
						}
						if (dsr.getBatteryLevel() != null) {
							acumulated++;
							float batteryValue = dsr.getBatteryLevel();
							if (batteryValue < minBattery) {
								minBattery = batteryValue;
							}
							if (batteryValue > maxBattery) {
								maxBattery = batteryValue;
							}
							// Below 50 the slot keeps its minimum, above 50 its maximum
							if (batteryValue < 50) {
								// Example: readings 70 then 45 in one slot give 70 after the first
								// and, with min now 45, 45 after the second, so the slot ends at
								// 45; a reading of exactly 50 is kept as it is.
								acumulatedBattery = (int) minBattery;
							} else if (batteryValue > 50) {
								acumulatedBattery = (int) maxBattery;
							} else {
								acumulatedBattery = (int) batteryValue;
							}
						}
						if (dsr.getTimestamp() == timestampToLog) {
							if (acumulated > 0) {
								batteryValues.add(acumulatedBattery);
							} else {
								batteryValues.add(null);
							}
							acumulated = 0;
							acumulatedBattery = 0;
							timestampToLog += millisInterval;
							minBattery = Float.MAX_VALUE;
							maxBattery = Float.MIN_NORMAL;
						}
					}
					if (acumulated > 0) {
						batteryValues.add(acumulatedBattery);
					}
					// Same padding as for CPU: up to slot count plus one entries.
					int missing = (batteryResolution == Resolution.HOURLY ? CPU_SAMPLE_COUNT
							: DAY_POINT_COUNT) - batteryValues.size() + 1;
					if (missing > 0) {
						for (int i = 0; i < missing; i++) {
							batteryValues.add(null);
						}
					}
				}
				return true;
			}
		}

		@Override
		public void onResult(Boolean loadResult) {
			// Copies the values before handing the drawing to the UI thread.
			final List<Integer> snapshot = new ArrayList<Integer>(batteryValues);
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					int samplesMissed = 0;
					float previousSample = -1.0f;
					for (int i = 0; i < snapshot.size(); i++) {
						synchronized (lock) {
							// Zero levels count as missing, like nulls.
							if (snapshot.get(i) == null
									|| snapshot.get(i) == 0) {
								samplesMissed++;
								continue;
							} else {
								float currentSample = snapshot.get(i)
										.floatValue();
								if (samplesMissed > 0
										&& previousSample != -1.0f) {
									// Every gap after a drawn value is filled linearly, whatever
									// its length. Example: previous 80, three missing, current 60
									// gives increment -20/3 and added values 73, 66 and 60 after
									// truncation, then the current 60.
									double increment = (currentSample - previousSample)
											/ samplesMissed;
									for (int a = 1; a <= samplesMissed; a++) {

										float newValue = (int) ((a * increment) + previousSample);
										batteryDataSink.addValue(newValue,
												batteryDataSet);

									}
								}
								batteryDataSink.addValue(Float.valueOf(
										currentSample), batteryDataSet);
								samplesMissed = 0;
								previousSample = currentSample;
							}
						}
					}
					// Missing entries after the last value advance the chart by one refresh each;
					// missing entries before the first value are dropped.
					for (int i = 0; i < samplesMissed; i++) {
						batteryDataSink.refresh();
					}

				}
			});

		}

		@Override
		public String getMessage() {
			// Same loading text as the CPU loader.
			return resources == null ? "" : resources
					.getString(R.string.loading);
		}

	}

}

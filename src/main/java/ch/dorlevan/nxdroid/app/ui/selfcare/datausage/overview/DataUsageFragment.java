/*
 * Shows a page of daily data usage as a bar chart, with week or month pages, a pager to step back
 * and forth, and a bar for how much of the mobile plan is used. onCreateView wires two radio
 * groups, the chart and pager child fragments, and starts PlanUsageTask. onResume and the pager
 * callbacks start a PeriodLoader through LoadingFragment. Its load builds the shown page and its
 * two neighbours with shiftBoundary, findPeriod and buildPeriod, and onResult copies them into the
 * shared periods array, sets loaded and hands the chart a new configuration. onChartReady then
 * adds one bar per day for the chosen connectivity.
 */
package ch.dorlevan.nxdroid.app.ui.selfcare.datausage.overview;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.common.LoadingFragment;
import ch.dorlevan.nxdroid.app.ui.selfcare.datausage.assistant.settings.DataFormatter;
import ch.dorlevan.nxdroid.app.ui.selfcare.datausage.util.ByteSizeFormatter;
import ch.dorlevan.nxdroid.fragments.PagerStripFragment;
import ch.dorlevan.nxdroid.fragments.plots.axis.DefaultPlotValueFormatterTypes;
import ch.dorlevan.nxdroid.fragments.plots.bar.BarChartFragment;
import ch.dorlevan.nxdroid.fragments.plots.bar.BarChartManager;
import ch.dorlevan.nxdroid.fragments.plots.bar.BarSeriesConfig;
import ch.dorlevan.nxdroid.fragments.plots.bar.Configuration;
import ch.dorlevan.nxdroid.icons.EventTracker;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.Settings;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.UsageCounters;
import ch.dorlevan.nxdroid.lib.util.DataPlanUtils;
import ch.dorlevan.nxdroid.views.SegmentedBarView;

import com.github.mikephil.charting.components.Legend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as the pager's listener through onBack and onForward, and as the chart's listener through
 * onChartReady.
 */
public final class DataUsageFragment extends Fragment implements PagerStripFragment.PagerListener, BarChartFragment.BarChartListener {
  /**
   * Starts null and is set from the checked radio button in onCreateView, before any loader reads
   * it.
   */
  private Granularity granularity = null;
  private Types.ConnectivityType connectivity = null;
  /**
   * Read once per view creation and passed to every PeriodLoader and to PlanUsageTask, which
   * choose the queried traffic direction from it.
   */
  private boolean countUploadInDataPlan;

  private PagerStripFragment datePicker;
  private BarChartFragment chartFragment;
  private BarChartManager chartData;
  private BarSeriesConfig chartColors;
  /**
   * False until the first PeriodLoader result arrives; onChartReady ignores calls made before
   * that.
   */
  private AtomicBoolean loaded;
  /**
   * The application context, used for colors and strings by the loaders, the listeners and
   * createConfiguration.
   */
  private Context context;

  private View mainView;
  private SegmentedBarView usageBar;
  private TextView consumptionDetail, monthlyPlanLabel;

  /**
   * Slot 0 is the previous page, 1 the shown page and 2 the next page; onResult stores null in
   * slot 0 or 2 when that page has no traffic.
   */
  private Period[] periods = new Period[3];
  /**
   * Anchor used to find the shown page when no current period is known; it starts as now,
   * onChartReady moves it to the shown page's end, and PeriodLoader.load pulls it back to now if
   * it lies in the future.
   */
  private Date pageDate = new Date();

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
    this.context = this.getActivity().getApplicationContext();
    this.countUploadInDataPlan = Settings.getCountUploadInDataPlan();

    mainView = inflater.inflate(R.layout.my_data_usage_fragment, container, false);

    RadioGroup gran = (RadioGroup) mainView.findViewById(R.id.DateFilter);
    // Content descriptions are set on the filters only when the shared instance's
    // getDiagnosticLogs returns 0.
    if (NxDroid.sharedInstance().getDiagnosticLogs() == 0) {
      gran.setContentDescription("DateFilter");
      gran.findViewById(R.id.Week).setContentDescription("DateFilterWeek");
      gran.findViewById(R.id.Month).setContentDescription("DateFilterMonth");}
    gran.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public final void onCheckedChanged(RadioGroup radioGroup, int id) {
        // Takes the same lock as the synchronized onChartReady, so a filter change and a chart
        // update do not interleave.
        synchronized (DataUsageFragment.this) {
          switch (id) {
            case R.id.Week:
              granularity = Granularity.WEEK;
              break;
            case R.id.Month:
              granularity = Granularity.MONTH;
              break;
          }

          EventTracker.sendEvent("Data Usage", "Time filter", granularity.toString());

          // A new empty array makes load rebuild all three pages around pageDate at the new
          // granularity.
          LoadingFragment.newInstance(getChildFragmentManager(),
              (ViewGroup) mainView.findViewById(R.id.MainContainer),
              new PeriodLoader(granularity, new Period[3], countUploadInDataPlan)).startLoading();
        }
      }
    });
    // Reads the layout's initial selection so the first chart configuration and loader have a
    // granularity.
    switch (gran.getCheckedRadioButtonId()) {
      case R.id.Week:
        this.granularity = Granularity.WEEK;
        break;
      case R.id.Month:
        this.granularity = Granularity.MONTH;
        break;
    }

    RadioGroup tech = (RadioGroup) mainView.findViewById(R.id.TechnologyFilter);
    if (NxDroid.sharedInstance().getDiagnosticLogs() == 0) {
      tech.setContentDescription("TechnologyFilter");
      tech.findViewById(R.id.JustWifi)
          .setContentDescription("TechnologyFilterWifi");
      tech.findViewById(R.id.JustCell)
          .setContentDescription("TechnologyFilterCell");
      tech.findViewById(R.id.CellAndWifi)
          .setContentDescription("TechnologyFilterCellAndWifi");}
    // Changing connectivity needs no reload, because each Period already holds the mobile, roaming
    // and wifi series; only colors, the plan bar and the chart are redrawn.
    tech.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public final void onCheckedChanged(RadioGroup radioGroup, int id) {
        synchronized (DataUsageFragment.this) {
          switch (id) {
            case R.id.JustWifi:
              connectivity = Types.ConnectivityType.Wifi;
              break;
            case R.id.JustCell:
              connectivity = Types.ConnectivityType.Mobile;
              break;
            case R.id.CellAndWifi:
              // Unknown stands for cell and wifi together; onChartReady's last branch sums the two
              // for it.
              connectivity = Types.ConnectivityType.Unknown;
              break;
          }

          EventTracker.sendEvent("Data Usage", "Technology filter", connectivity.toString());

          // Stays null when context is null, and addSegment then gets a null color.
          Integer usageColor = null;
          if (connectivity == Types.ConnectivityType.Mobile) {
            if(context != null) {
              monthlyPlanLabel.setTextColor(ContextCompat.getColor(context, R.color.text));
              consumptionDetail.setTextColor(ContextCompat.getColor(context, R.color.text));
              usageColor = ContextCompat.getColor(context, R.color.primary);
            }
          } else {
            if (context != null) {
              monthlyPlanLabel.setTextColor(ContextCompat.getColor(context, R.color.background));
              consumptionDetail.setTextColor(ContextCompat.getColor(context, R.color.background));
              usageColor = ContextCompat.getColor(context, R.color.background_dark);
            }
          }

          // Rebuilds the plan bar from the last usagePercent; for 37 it gets a 37 segment in the
          // usage color and a 63 segment in the background color, and for 0 only the 100 segment.
          usageBar.clearSegments();
          if (usagePercent > 0) {
            usageBar.addSegment(usagePercent, usageColor);
          }
          if (context != null) {
            usageBar.addSegment(100 - usagePercent, ContextCompat.getColor(context, R.color.background));
          }

          // Clearing the limit lines and the highlight removes the mobile-only plan lines when
          // switching to wifi or combined before the new configuration is applied.
          Period p = periods[1];
          if (p != null) {
            if (chartData != null) {
              chartData.limitLines.clear();
              chartData.chart.highlightValues(null);
              chartData.updateChart();
            }

            chartFragment.updateConfiguration(createConfiguration(p.granularity, p.start));
          }
        }
      }
    });
    switch (tech.getCheckedRadioButtonId()) {
      case R.id.JustWifi:
        this.connectivity = Types.ConnectivityType.Wifi;
        break;
      case R.id.JustCell:
        this.connectivity = Types.ConnectivityType.Mobile;
        break;
      case R.id.CellAndWifi:
        this.connectivity = Types.ConnectivityType.Unknown;
        break;
    }

    // The first configuration is built from pageDate, which is still now, before any data has
    // loaded.
    chartFragment = BarChartFragment.newInstance(createConfiguration(granularity, pageDate));
    chartFragment.listener = this;

    // Chart and pager are placed in one transaction and committed together.
    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    transaction.replace(R.id.Chart, chartFragment);

    datePicker = new PagerStripFragment();
    datePicker.addListener(this);
    transaction.replace(R.id.DatePicker, datePicker);
    transaction.commit();

    // The five colors match, in order, the five values of each bar in onChartReady: foreground,
    // background, roaming foreground, roaming background, and a transparent fifth slot whose value
    // is always 0.
    BarSeriesConfig serie = new BarSeriesConfig();
    serie.label = null;
    serie.colors = new int[]{
        ContextCompat.getColor(context, R.color.color_foreground),
        ContextCompat.getColor(context, R.color.color_background),
        ContextCompat.getColor(context, R.color.color_foreground_roaming),
        ContextCompat.getColor(context, R.color.color_background_roaming),
        ContextCompat.getColor(context, R.color.transparent)};
    this.chartColors = serie;

    // A new view starts unloaded, so onChartReady waits for the next loader result.
    loaded = new AtomicBoolean(false);

    // These views must be found before loadPlanUsage, because PlanUsageTask.onResult writes to
    // them.
    usageBar = (SegmentedBarView) mainView.findViewById(R.id.UsageBar);
    consumptionDetail = (TextView) mainView.findViewById(R.id.ConsumptionDetail);
    monthlyPlanLabel = (TextView) mainView.findViewById(R.id.MonthlyPlanLabel);
    loadPlanUsage();

    setHasOptionsMenu(true);

    return mainView;
  }

  /**
   * Moves the window one page back on a copy: [A, B, C] becomes [null, A, B], so load only has to
   * find the new previous page, and the fragment's array stays unchanged until onResult.
   */
  @Override
  public final void onBack() {
    Period[] periods = this.periods.clone();
    periods[2] = periods[1];
    periods[1] = periods[0];
    periods[0] = null;

    LoadingFragment.newInstance(getChildFragmentManager(),
        (ViewGroup) mainView.findViewById(R.id.MainContainer),
        new PeriodLoader(granularity, periods, countUploadInDataPlan)).startLoading();

    EventTracker.sendEvent("Data Usage", "onPreviousPageSelected", granularity.toString());
  }

  /**
   * Moves the window one page forward on a copy: [A, B, C] becomes [B, C, null]; load still
   * rebuilds the shown page if its end lies after now.
   */
  @Override
  public final void onForward() {
    Period[] periods = this.periods.clone();
    periods[0] = periods[1];
    periods[1] = periods[2];
    periods[2] = null;

    LoadingFragment.newInstance(getChildFragmentManager(),
        (ViewGroup) mainView.findViewById(R.id.MainContainer),
        new PeriodLoader(granularity, periods, countUploadInDataPlan)).startLoading();

    EventTracker.sendEvent("Data Usage", "onNextPageSelected", granularity.toString());
  }

  /**
   * Builds a byte-formatted, zoomable bar chart configuration for one page; the x labels are the
   * seven weekday names for a week, or the day numbers of startDate's month, so a 30-day month
   * gets labels 1 to 30.
   */
  private Configuration createConfiguration(Granularity granularity, Date startDate) {
    Configuration c = new Configuration();
    c.axisMin = 0;
    c.description = "";
    c.axisStartAtZero = true;
    c.reversedOrder = true;
    c.animateXY = true;
    c.animateXDuration = 1000;
    c.animateYDuration = 1000;
    c.backgroundColor = ContextCompat.getColor(context, R.color.page);
    c.xTextColor = ContextCompat.getColor(context, R.color.text);
    c.leftTextColor = ContextCompat.getColor(context, R.color.text);
    c.formatterType = DefaultPlotValueFormatterTypes.BYTES;
    c.legendTextColor = ContextCompat.getColor(context, R.color.text);

    c.highlightEnabled = true;
    c.scaleEnabled = true;
    c.dragEnabled = true;
    c.pinchZoomEnabled = true;
    c.touchEnabled = true;
    c.markerEnabled = true;
    c.markerLabels = new ArrayList<>();
    // markerEnabled is cleared while the labels load, so an exception leaves markers off; isAdded
    // guards getResources, which needs an attached fragment.
    if (c.markerEnabled && isAdded()) {
      try {
        c.markerEnabled = false;
        c.markerLabels.add(getResources().getString(R.string.foreground));
        c.markerLabels.add(getResources().getString(R.string.background));
        c.markerLabels.add(getResources().getString(R.string.foreground_roaming));
        c.markerLabels.add(getResources().getString(R.string.background_roaming));
        c.markerLabels.add(getResources().getString(R.string.chart_total));
        c.markerEnabled = true;
      } catch (Exception e) {
        // markers stay disabled if the labels cannot be loaded
      }
    }

    c.drawBorders = false;
    c.drawGridBackground = false;
    c.drawLeftGridLines = true;
    c.drawXGridLines = false;
    c.drawBarShadow = false;
    c.valueUnit = "";
    c.unitSpaced = false;
    c.drawXLabels = true;
    c.drawLeftLabels = true;
    c.drawValueLabels = false;
    c.legendEnabled = false;
    c.legendPosition = Legend.LegendPosition.BELOW_CHART_LEFT;
    c.noDataText = context.getString(R.string.no_data);
    c.title = null;

    // Today with the time fields zeroed; the week branch only changes the day of week.
    Calendar calendar = Calendar.getInstance();

    calendar.set(Calendar.HOUR, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);

    c.xLabels = new ArrayList<>();

    if (granularity == Granularity.WEEK) {
      SimpleDateFormat df = new SimpleDateFormat("EEE", Locale.getDefault());
      // Labels start at the locale's first day of the week, formatted as short day names with
      // pattern "EEE".
      int first = calendar.getFirstDayOfWeek();
      for (int i = 0; i < 7; i++) {
        calendar.set(Calendar.DAY_OF_WEEK, ((first + i) % 7));
        c.xLabels.add(df.format(calendar.getTime()));
      }
    } else {
      calendar.setTime(startDate);

      // The label count is the real length of startDate's month, e.g. 28, 29, 30 or 31.
      int max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
      for (int i = 0; i < max; i++) {
        c.xLabels.add(String.valueOf(i + 1));
      }
    }

    return c;
  }

  /**
   * Whole percent of the mobile plan used, written by PlanUsageTask.onResult and read again by the
   * technology listener; a usage of 0.999 of the plan truncates to 99.
   */
  public int usagePercent = 0;

  /**
   * Returns without drawing until the loader has set loaded and a shown page exists, or when the
   * fragment has no activity. It keeps the manager for later clearing and sets pageDate to the
   * page's end so a reload on resume stays on this page.
   */
  @Override
  public final synchronized void onChartReady(BarChartManager chartData) {
    final Period data = periods[1]; // i.e. current page data
    if (data == null || !loaded.get()) {
      return;
    }

    if (getActivity() == null) {
      return;
    }

    this.chartData = chartData;
    this.pageDate = data.end;

    // One bar per day; the day count comes from mobileForeground, and buildPeriod gives all eight
    // lists the same length.
    if (connectivity == Types.ConnectivityType.Mobile) {
      for (int i = 0; i < data.mobileForeground.size(); i++) {
        long totalForeground = data.mobileForeground.get(i);
        long totalBackground = data.mobileBackground.get(i);
        long roamingForeground = data.roamingForeground.get(i);
        long roamingBackground = data.roamingBackground.get(i);
        float[] values = {
            data.mobileForeground.get(i),
            data.mobileBackground.get(i),
            data.roamingForeground.get(i),
            data.roamingBackground.get(i),
            0.0f};
        chartData.addValues(values, chartColors);
      }
    } else if (connectivity == Types.ConnectivityType.Wifi) {
      for (int i = 0; i < data.mobileForeground.size(); i++) {
        float[] values = {
            data.wifiForeground.get(i),
            data.wifiBackground.get(i),
            data.wifiRoamingForeground.get(i),
            data.wifiRoamingBackground.get(i),
            0.0f};
        chartData.addValues(values, chartColors);
      }
    } else {
      for (int i = 0; i < data.mobileForeground.size(); i++) {
        // Combined view sums mobile and wifi values category by category, e.g. 200 mobile
        // foreground bytes plus 300 wifi foreground bytes gives a 500 foreground bar part.
        float[] values = {
            data.mobileForeground.get(i) + data.wifiForeground.get(i),
            data.mobileBackground.get(i) + data.wifiBackground.get(i),
            data.roamingForeground.get(i) + data.wifiRoamingForeground.get(i),
            data.roamingBackground.get(i) + data.wifiRoamingBackground.get(i),
            0.0f};
        chartData.addValues(values, chartColors);
      }
    }

    // In mobile view two limit lines mark each plan's even daily share over the current cycle; a
    // plan of 3,000,000,000 bytes over a 30-day cycle puts the line at 100,000,000 per day.
    if (this.connectivity == Types.ConnectivityType.Mobile && context != null) {
      Calendar calendar = Calendar.getInstance();

      int daysThisCycle = DataPlanUtils.getPlanCycleDays(calendar,
          Settings.getMobileDataPlanStartDay(context));

      float costPerDay = (float) Settings.getMobileDataPlan(context) / daysThisCycle;
      float roamingCostPerDay = (float) Settings.getRoamingDataPlan(context) / daysThisCycle;

      chartData.addLimitLine2(costPerDay, ContextCompat.getColor(context, R.color.green_c));
      chartData.addLimitLine2(roamingCostPerDay,
          ContextCompat.getColor(context, R.color.color_foreground_roaming));
    }
  }

  private enum Granularity {
    WEEK, MONTH
  }

  /**
   * One page of daily counters from start to end; the eight lists run in parallel, with index 0
   * for the day of start.
   */
  private final class Period {
    public final Date start, end;
    public final List<Long> mobileForeground;
    public final List<Long> mobileBackground;
    public final List<Long> roamingForeground;
    public final List<Long> roamingBackground;
    public final List<Long> wifiForeground;
    public final List<Long> wifiBackground;
    public final List<Long> wifiRoamingForeground;
    public final List<Long> wifiRoamingBackground;
    boolean hasTraffic;  // Whether any day of the period has traffic
    Granularity granularity;

    public Period(Date start, Date end, Granularity granularity,
                  List<Long> mobileForeground,
                  List<Long> mobileBackground,
                  List<Long> roamingForeground,
                  List<Long> roamingBackground,
                  List<Long> wifiForeground,
                  List<Long> wifiBackground,
                  List<Long> wifiRoamingForeground,
                  List<Long> wifiRoamingBackground,
                  boolean hasTraffic) {
      this.start = start;
      this.end = end;
      this.granularity = granularity;

      this.mobileForeground = mobileForeground;
      this.mobileBackground = mobileBackground;
      this.roamingForeground = roamingForeground;
      this.roamingBackground = roamingBackground;
      this.wifiForeground = wifiForeground;
      this.wifiBackground = wifiBackground;
      this.wifiRoamingForeground = wifiRoamingForeground;
      this.wifiRoamingBackground = wifiRoamingBackground;

      this.hasTraffic = hasTraffic;
    }

    /**
     * A week label gives both day numbers and the end month, adding the start month only when it
     * differs, e.g. "3 - 9 Mar" or "28 Feb - 6 Mar" in an English locale; a month label is the
     * month abbreviation and year of start.
     */
    public final String formatLabel() {
      if (granularity == Granularity.WEEK) {
        SimpleDateFormat df = new SimpleDateFormat("MMM", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(start);
        int startDay = calendar.get(Calendar.DAY_OF_MONTH);
        String startMonth = df.format(start);

        // end is the last second of the page, so endDay is the page's last day rather than the
        // next page's first day.
        calendar.setTime(end);
        int endDay = calendar.get(Calendar.DAY_OF_MONTH);
        String endMonth = df.format(end);

        return startDay + (startMonth.equals(endMonth) ? "" : " " + startMonth) + " - " + endDay +
            " " + endMonth;
      } else {
        SimpleDateFormat df = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
        return df.format(this.start);
      }
    }
  }

  /**
   * Fills the null slots of its own periods array in load, then publishes them to the fragment in
   * onResult.
   */
  private final class PeriodLoader implements LoadingFragment.TaskCallback {
    private Period[] periods;
    private Granularity granularity;
    private final boolean includeUpload;

    public PeriodLoader(Granularity granularity, Period[] periods, boolean includeUpload) {
      this.periods = periods;
      this.granularity = granularity;
      this.includeUpload = includeUpload;
    }

    @Override
    public final String getMessage() {
      return context.getString(R.string.loading);
    }

    @Override
    public final Boolean load() {

      Date now = new Date();
      if (pageDate.after(now)) {
        pageDate = now;
      }

      // This local pageDate shadows the field; when the shown page is known, its start is the
      // anchor.
      Date pageDate;
      if (periods[1] != null) {
        pageDate = periods[1].start;
      } else {
        pageDate = DataUsageFragment.this.pageDate;
      }

      // The shown page is rebuilt when it is missing or reaches past now, since the current day's
      // counters can still grow; afterwards its end becomes the anchor for the neighbours.
      if (periods[1] == null || periods[1].end.after(now)) { // Need to load the current period
        Date currentStart = shiftBoundary(pageDate, granularity, 0, false);
        Date currentEnd = shiftBoundary(pageDate, granularity, 0, true);
        // The backward search may land on an earlier page with traffic, so the shown page can be
        // older than the one asked for.
        periods[1] = findPeriod(currentStart, currentEnd, granularity, false);
        pageDate = periods[1].end;
      }

      if (periods[0] == null) {
        Date prevStart = shiftBoundary(pageDate, granularity, -1, false);
        Date prevEnd = shiftBoundary(pageDate, granularity, -1, true);
        periods[0] = findPeriod(prevStart, prevEnd, granularity, false);
      }

      // The next page is searched forward with reverse set, never past now; the result may be null
      // or have no traffic, and onResult then drops it.
      if (periods[2] == null) {
        Date nextStart = shiftBoundary(pageDate, granularity, 1, false);
        Date nextEnd = shiftBoundary(pageDate, granularity, 1, true);
        periods[2] = findPeriod(nextStart, nextEnd, granularity, true);
      }

      return true;
    }

    /**
     * Returns the start of the page offset pages away from boundary, or its last second when end
     * is true. From a mid-month boundary with MONTH, offset -1 and end true: first day of this
     * month, minus one month, plus one month, minus one second, giving the last second of the
     * previous month.
     */
    private static Date shiftBoundary(Date boundary, Granularity granularity, int offset,
                                      boolean end) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(boundary);

      int year = calendar.get(Calendar.YEAR);
      if (granularity == Granularity.WEEK) {
        int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

        // clear drops the time of day, so the week is rebuilt from year and day of year at
        // midnight.
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.DAY_OF_YEAR, dayOfYear);
        calendar.add(Calendar.DATE, 7 * offset);

        int week = calendar.get(Calendar.WEEK_OF_YEAR);
        int month = calendar.get(Calendar.MONTH);

        // Snaps back to the locale's first day of the week, so any day inside a week maps to the
        // same start.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());

        if (end) {
          calendar.add(Calendar.DATE, 7);
          calendar.add(Calendar.SECOND, -1);
        }
      } else {  // Month
        int month = calendar.get(Calendar.MONTH);

        calendar.clear();
        // After clear, the date is rebuilt as the first day of boundary's month and year before
        // the offset is added.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);

        calendar.add(Calendar.MONTH, offset);

        if (end) {
          calendar.add(Calendar.MONTH, 1);
          calendar.add(Calendar.SECOND, -1);
        }
      }

      return calendar.getTime();
    }

    /**
     * With reverse set it steps forward from the given page until one has traffic or its start is
     * no longer before now, returning the last page built, which is null if none was built.
     * Otherwise it steps backward while the page start lies within the last three months, and
     * falls back to a fresh build of the requested page if none had traffic.
     */
    private Period findPeriod(Date low, Date high, Granularity granularity, boolean reverse) {
      Calendar calendar = Calendar.getInstance();

      Period p = null;

      if (reverse) {
        Date now = new Date();

        while (now.after(low) && (p == null || !p.hasTraffic)) {
          p = buildPeriod(low, high);

          low = shiftBoundary(low, granularity, 1, false);
          high = shiftBoundary(high, granularity, 1, true);
        }
      } else {
        calendar.setTime(new Date());
        // Backward search stops once page starts are no longer after the point three months before
        // now.
        calendar.add(Calendar.MONTH, -3);

        Date windowStart = calendar.getTime();
        Date from = low;
        Date to = high;
        while (windowStart.before(from) && (p == null || !p.hasTraffic)) {
          p = buildPeriod(from, to);

          from = shiftBoundary(from, granularity, -1, false);
          to = shiftBoundary(to, granularity, -1, true);
        }

        // Nothing with traffic found: fall back to the requested period
        if (p == null || !p.hasTraffic) {
          p = buildPeriod(low, high);
        }
      }

      return p;
    }

    private Period buildPeriod(Date start, Date end) {
      // Whole days between start and end, rounded: a week runs from start to start plus seven days
      // minus one second, which rounds to 7; a 31-day month rounds to 31.
      int numDays = Math.round(Math.abs(end.getTime() - start.getTime()) / (1000 * 60 * 60 * 24.0f));
      Long[] mobileForeground = new Long[numDays], mobileBackground = new Long[numDays];
      Long[] wifiForeground = new Long[numDays], wifiBackground = new Long[numDays];
      Long[] roamingMobileForeground = new Long[numDays], roamingMobileBackground = new Long[numDays];
      Long[] roamingWifiForeground = new Long[numDays], roamingWifiBackground = new Long[numDays];
      // Zero-filling keeps days the loop does not reach at 0 instead of null, so later unboxing in
      // onChartReady does not fail.
      Arrays.fill(mobileForeground, 0L);
      Arrays.fill(mobileBackground, 0L);
      Arrays.fill(wifiForeground, 0L);
      Arrays.fill(wifiBackground, 0L);
      Arrays.fill(roamingMobileForeground, 0L);
      Arrays.fill(roamingMobileBackground, 0L);
      Arrays.fill(roamingWifiForeground, 0L);
      Arrays.fill(roamingWifiBackground, 0L);

      boolean hasTraffic = false;

      Calendar iter = Calendar.getInstance();
      iter.setTime(start);

      Types.NetDirection direction;

      // With uploads counted the queries use direction Unknown, otherwise Download.
      if (includeUpload) {
        direction = Types.NetDirection.Unknown;
      } else {
        direction = Types.NetDirection.Download;
      }

      int i = 0;
      // One step per calendar day while the day start is before end; each query passes the same
      // day as from and to, with the roaming flag first and the foreground and background flags
      // last.
      while (iter.getTime().before(end)) {

        Date daily = iter.getTime();

        mobileForeground[i] = UsageCounters.getTrafficCounter(false, daily, daily, Types.ConnectivityType.Mobile,
            direction, true, false);
        mobileBackground[i] = UsageCounters.getTrafficCounter(false, daily, daily, Types.ConnectivityType.Mobile,
            direction, false, true);
        wifiForeground[i] = UsageCounters.getTrafficCounter(false, daily, daily, Types.ConnectivityType.Wifi,
            direction, true, false);
        wifiBackground[i] = UsageCounters.getTrafficCounter(false, daily, daily, Types.ConnectivityType.Wifi,
            direction, false, true);
        roamingMobileForeground[i] = UsageCounters.getTrafficCounter(true, daily, daily, Types.ConnectivityType.Mobile,
            direction, true, false);
        roamingMobileBackground[i] = UsageCounters.getTrafficCounter(true, daily, daily, Types.ConnectivityType.Mobile,
            direction, false, true);
        roamingWifiForeground[i] = UsageCounters.getTrafficCounter(true, daily, daily, Types.ConnectivityType.Wifi,
            direction, true, false);
        roamingWifiBackground[i] = UsageCounters.getTrafficCounter(true, daily, daily, Types.ConnectivityType.Wifi,
            direction, false, true);

        // A single positive counter on any day marks the whole page as having traffic.
        if (mobileForeground[i] > 0 || mobileBackground[i] > 0
            || roamingMobileForeground[i] > 0 || roamingMobileBackground[i] > 0
            || wifiForeground[i] > 0 || wifiBackground[i] > 0
            || roamingWifiForeground[i] > 0 || roamingWifiBackground[i] > 0) {
          hasTraffic = true;
        }

        i++;
        iter.add(Calendar.DAY_OF_YEAR, 1);
      }

      // The roaming lists are passed before the wifi lists, matching the Period constructor's
      // order.
      return new Period(start, end, granularity, Arrays.asList(mobileForeground),
          Arrays.asList(mobileBackground),
          Arrays.asList(roamingMobileForeground),
          Arrays.asList(roamingMobileBackground),
          Arrays.asList(wifiForeground),
          Arrays.asList(wifiBackground),
          Arrays.asList(roamingWifiForeground),
          Arrays.asList(roamingWifiBackground),
          hasTraffic);
    }

    /**
     * Neighbours without traffic become null so the pager shows no label for them; the shown page
     * is kept as built. loaded is set before the chart refresh so that onChartReady accepts the
     * new data.
     */
    @Override
    public final void onResult(Boolean result) {
      if (result) {
        DataUsageFragment.this.periods[0] =
            periods[0] == null || !periods[0].hasTraffic ? null : periods[0];
        DataUsageFragment.this.periods[1] = periods[1];
        DataUsageFragment.this.periods[2] =
            periods[2] == null || !periods[2].hasTraffic ? null : periods[2];

        datePicker.setBackText(DataUsageFragment.this.periods[0] != null ?
            DataUsageFragment.this.periods[0].formatLabel() : null);
        datePicker.setCurrentText(DataUsageFragment.this.periods[1].formatLabel());
        datePicker.setForwardText(DataUsageFragment.this.periods[2] != null ?
            DataUsageFragment.this.periods[2].formatLabel() : null);

        loaded.set(true);

        if (isAdded()) {
          final Period data = DataUsageFragment.this.periods[1]; // i.e. current page data
          if (data != null) {
            if (DataUsageFragment.this.chartData != null) {
              DataUsageFragment.this.chartData.limitLines.clear();
              DataUsageFragment.this.chartData.chart.highlightValues(null);
              DataUsageFragment.this.chartData.updateChart();
            }

            DataUsageFragment.this.chartFragment.updateConfiguration(DataUsageFragment.this.createConfiguration(data.granularity, data.start));
          }
        }

        // Re-apply the persistent notification type (if one is active)
        Types.PersistentNotificationType notificationType = Settings.getPersistentNotificationType(DataUsageFragment.this.context);
        // When a persistent notification type other than None is stored, it is written back
        // through Settings, and only when the shared instance exists.
        if (notificationType != Types.PersistentNotificationType.None) {
          if (NxDroid.sharedInstance() != null){
            Settings.setPersistentNotificationType(notificationType, DataUsageFragment.this.context);
          }
        }
      }
    }
  }

  /**
   * Reloads all three pages on every resume, anchored on pageDate, which onChartReady keeps at the
   * last shown page's end.
   */
  @Override
  public final void onResume() {
    super.onResume();

    LoadingFragment.newInstance(getChildFragmentManager(),
        (ViewGroup) mainView.findViewById(R.id.MainContainer),
        new PeriodLoader(granularity, new Period[3], this.countUploadInDataPlan)).startLoading();

  }

  @Override
  public final void onDestroyView() {
    super.onDestroyView();

    // Removes the listener added in onCreateView from the pager.
    datePicker.removeListener(this);
  }

  /**
   * Counts mobile, non-roaming traffic from the start of the current plan cycle up to now, then
   * shows it against the mobile plan.
   */
  private final class PlanUsageTask implements LoadingFragment.TaskCallback {
    private long usage;
    private Context context;
    private final boolean countUpload;

    public PlanUsageTask(Context context, boolean countUpload) {
      this.context = context;
      this.countUpload = countUpload;
    }

    @Override
    public final String getMessage() {
      return context.getString(R.string.loading);
    }

    @Override
    public final Boolean load() {
      // Usage of the current plan cycle, from the plan start day until now
      Calendar calendar = Calendar.getInstance();

      Date end = new Date(System.currentTimeMillis());

      Date start = new Date(System.currentTimeMillis());
      int startDay = Settings.getMobileDataPlanStartDay(DataUsageFragment.this.getActivity());

      calendar.setTime(start);
      int day = calendar.get(Calendar.DAY_OF_MONTH);
      // With a start day of 15, today being the 10th gives a cycle start on the 15th of the
      // previous month, and the 20th gives the 15th of this month; the time of day stays that of
      // now.
      if (day < startDay) {
        calendar.add(Calendar.MONTH, -1);
      }
      calendar.set(Calendar.DAY_OF_MONTH, startDay);
      start = calendar.getTime();

      this.usage = UsageCounters.getTrafficCounter(false,
          start,
          end,
          Types.ConnectivityType.Mobile,
          this.countUpload ? Types.NetDirection.Unknown : Types.NetDirection.Download);

      return true;
    }

    @Override
    public final void onResult(Boolean result) {
      // A null result is checked before unboxing.
      if (result != null && result && context != null) {
        long dataPlan = Settings.getMobileDataPlan(DataUsageFragment.this.getActivity());

        float used = 0f;
        // A plan of 0 or less leaves used at 0; 750,000,000 used of 1,000,000,000 gives 0.75 and
        // usagePercent 75.
        if (dataPlan > 0) {
          used = (float) this.usage / dataPlan;
        }

        usagePercent = (int) (used * 100);

        String usageText = ByteSizeFormatter.formatBytes(this.usage, context.getResources());
        String planText = DataFormatter.formatByteCount(dataPlan);
        final String detailText = usageText + " / " + planText;

        // Same coloring as the technology listener: mobile view uses text colors and the primary
        // color, any other view uses muted background colors.
        Integer usageColor = null;
        if (connectivity == Types.ConnectivityType.Mobile) {
          if(DataUsageFragment.this.context != null) {
            monthlyPlanLabel.setTextColor(ContextCompat.getColor(DataUsageFragment.this.context, R.color.text));
            consumptionDetail.setTextColor(ContextCompat.getColor(DataUsageFragment.this.context, R.color.text));
            usageColor = ContextCompat.getColor(DataUsageFragment.this.context, R.color.primary);
          }
        } else {
          if (DataUsageFragment.this.context != null) {
            monthlyPlanLabel.setTextColor(ContextCompat.getColor(DataUsageFragment.this.context, R.color.background));
            consumptionDetail.setTextColor(ContextCompat.getColor(DataUsageFragment.this.context, R.color.background));
            usageColor = ContextCompat.getColor(DataUsageFragment.this.context, R.color.background_dark);
          }
        }

        DataUsageFragment.this.usageBar.clearSegments();
        if (usagePercent > 0) {
          DataUsageFragment.this.usageBar.addSegment(usagePercent, usageColor);
        }
        if (DataUsageFragment.this.context != null) {
          DataUsageFragment.this.usageBar.addSegment(100 - usagePercent, ContextCompat.getColor(DataUsageFragment.this.context, R.color.background));
        }

        if (detailText != null) {
          DataUsageFragment.this.consumptionDetail.setText(detailText);
        }
      }
    }
  }

  /**
   * Needs mainView to be inflated, since the loading fragment is placed in its MainContainer; the
   * task reads the activity's plan settings.
   */
  public final void loadPlanUsage() {
    LoadingFragment.newInstance(getChildFragmentManager(),
        (ViewGroup) mainView.findViewById(R.id.MainContainer),
        new PlanUsageTask(getActivity(), this.countUploadInDataPlan)).startLoading();
  }
}

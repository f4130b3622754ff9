/*
 * Shows bar charts of past speed-test results, averaging latency, download or upload per hour,
 * weekday or day of month inside one selected day, week or month. Three radio groups choose the
 * metric, the period type and the connectivity filter, a pager strip child fragment steps between
 * periods, and a bar chart child fragment draws. onResume starts ResultsLoader through a
 * LoadingFragment when no rows are held; its onResult stores the rows, rebuildPeriods groups them
 * into period keys and labels, and updateChart sends the chart fragment a fresh Configuration,
 * after which onChartReady fills the bars from resultsByDate. A ReloadListener reloads whenever a
 * job report arrives, and it and the pager listener are unregistered in onDestroyView.
 */
package ch.dorlevan.nxdroid.app.ui.speedtest.trends;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.common.LoadingFragment;
import ch.dorlevan.nxdroid.app.ui.speedtest.results.jobs.JobRow;
import ch.dorlevan.nxdroid.fragments.PagerStripFragment;
import ch.dorlevan.nxdroid.fragments.plots.axis.PlotDefaults;
import ch.dorlevan.nxdroid.fragments.plots.bar.BarChartFragment;
import ch.dorlevan.nxdroid.fragments.plots.bar.BarChartManager;
import ch.dorlevan.nxdroid.fragments.plots.bar.BarSeriesConfig;
import ch.dorlevan.nxdroid.fragments.plots.bar.Configuration;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.Types.ConnectivityType;
import ch.dorlevan.nxdroid.lib.Types.NetDirection;
import ch.dorlevan.nxdroid.lib.Types.TaskType;
import ch.dorlevan.nxdroid.lib.events.listener.ReportListener;
import ch.dorlevan.nxdroid.lib.reports.CycleReport;
import ch.dorlevan.nxdroid.lib.reports.EventReport;
import ch.dorlevan.nxdroid.lib.reports.TaskReport;

import com.github.mikephil.charting.components.Legend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fragment showing bar charts of past test results, aggregated per day,
 * week or month
 */

public final class TrendsFragment extends Fragment
    implements PagerStripFragment.PagerListener, BarChartFragment
    .BarChartListener
{
    // actors
    private PagerStripFragment datePicker;
    /**
     * Single series description reused for every bar added in onChartReady; recreated in each
     * onCreateView with the primary color, so it must exist before the chart reports ready.
     */
    private BarSeriesConfig dataSet;

    // state
    private int metric;
    /**
     * One of the Period constants; it decides how rows are grouped in rebuildPeriods, how they are
     * bucketed in onChartReady and which x labels buildConfiguration produces.
     */
    private int periodType;
    /**
     * Position in periods and periodLabels, which share the same order; onBack and onForward move
     * it by one, and updateChart and onChartReady check it against periods before reading.
     */
    private int periodIndex;
    /**
     * Unknown stands for "cell and wifi together", so with it neither rows nor tasks are filtered
     * by connectivity.
     */
    private ConnectivityType connectivity;
    /**
     * Period keys, each the 23:59:59 instant of the period's last day, added in the order rows are
     * walked; ResultsLoader sorts by timestamp ascending, so the oldest period comes first.
     */
    private List<Date> periods = new ArrayList<>();
    /**
     * Rows grouped per period key; keys are built from a cleared Calendar, so two timestamps in
     * the same period produce Date values that compare equal and land in one list.
     */
    private HashMap<Date, List<JobRow>> resultsByDate;
    /**
     * Display text for each period, at the same index as its key in periods.
     */
    private ArrayList<String> periodLabels;

    // supporting fields
    private Date selectedDate;

    // supporting actors (helpers) & pseudo-actors
    private ReloadListener reportListener; // delivers refresh messages
    /**
     * Null until the first successful load; onResume and the loaded flag both rely on that to
     * decide whether data exists.
     */
    private List<JobRow> results; // from report model to table data
    private BarChartFragment chartFragment;
    /**
     * Bound to the looper of the thread that constructs the fragment; ReloadListener posts through
     * it so reloading touches views on that thread.
     */
    private Handler handler;
    /**
     * Stored only once data has loaded and the chart fragment calls onChartReady.
     */
    private BarChartManager plot; // handed over by the chart fragment when it is ready

    // views
    private TextView emptyView;
    /**
     * Swapped with emptyView by ResultsLoader.onResult depending on whether any rows were loaded.
     */
    private ViewGroup chartContainer;

    // state machine
    private AtomicBoolean loaded;

    /**
     * Defaults only; onCreateView overwrites metric, periodType and connectivity from whichever
     * radio buttons are checked in the layout.
     */
    public TrendsFragment()
    {
        // default config
        metric = Metric.LATENCY;
        connectivity = ConnectivityType.Unknown;
        periodType = Period.DAY;
        periodIndex = 0;
        handler = new Handler();
    }

    /**
     * Application context captured in onCreateView; buildConfiguration reads colors and strings
     * from it, so it must not be called before onCreateView has set it.
     */
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.trends_fragment,
                                     container, false);

        // The application context is kept so later color and string lookups do not depend on the
        // activity instance.
        context = getActivity().getApplicationContext();

        emptyView = (TextView) view.findViewById(R.id.EmptyData);
        chartContainer = (ViewGroup) view.findViewById(R.id.GraphContainer);

        // metric selector (a radio button group)

        final RadioGroup graphType = (RadioGroup) view.findViewById(R.id.GraphType);
        // Each selector locks the fragment, the same monitor that updateChart and rebuildPeriods
        // hold, so state changes and regrouping do not interleave.
        graphType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                    synchronized (TrendsFragment.this) {
                        // Stays 0 for an unrecognised button id; buildConfiguration treats metric
                        // 0 as the plain formatter.
                        int newMetric = 0;
                        switch (checkedId) {
                            case R.id.Down:    newMetric = Metric.DOWNLOAD;
                                break;
                            case R.id.Latency: newMetric = Metric.LATENCY;
                                break;
                            case R.id.Up:      newMetric = Metric.UPLOAD;
                                break;
                        }

                        // Redraw only on a real change; the metric does not affect grouping by
                        // date, so the periods need no rebuild.
                        if (newMetric != metric) {
                            // update
                            metric = newMetric;
                            updateChart();
                        }
                    }
                }
            }); // end setonCheckedChangeListener
        // initialize state (metric) to whatever the checked radio item is
        switch (graphType.getCheckedRadioButtonId()) {
            // Attaching the listener does not report the button already checked, so the initial
            // state is read directly here.
            case R.id.Down:     metric = Metric.DOWNLOAD;
                break;
            case R.id.Latency:  metric = Metric.LATENCY;
                break;
            case R.id.Up:       metric = Metric.UPLOAD;
                break;
        }

        // date filter -- similar to the metric selector, this register
        // a listener to grab events from a radio group (button bar)
        // for the period for which to display data
        final RadioGroup dateFilter = (RadioGroup) view.findViewById(R.id.DateFilter);
        // When getDiagnosticLogs returns 0 the filter group and its buttons get content
        // descriptions, making them findable by those strings.
        if (NxDroid.sharedInstance().getDiagnosticLogs() == 0) {
            dateFilter.setContentDescription("DateFilter");
            dateFilter.findViewById(R.id.Day).setContentDescription("DateFilterDay");
            dateFilter.findViewById(R.id.Week).setContentDescription("DateFilterWeek");
            dateFilter.findViewById(R.id.Month).setContentDescription("DateFilterMonth");
        }
        dateFilter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                    synchronized (TrendsFragment.this) {
                        // get type of period from selected button
                        int newPeriodType = 0;
                        switch (checkedId) {
                            case R.id.Day:   newPeriodType = Period.DAY;
                                break;

                            case R.id.Week:  newPeriodType = Period.WEEK;
                                break;

                            case R.id.Month: newPeriodType = Period.MONTH;
                                break;
                        }

                        // A new period type regroups every row, so rebuildPeriods must run before
                        // updateChart; it also resets periodIndex and the pager labels.
                        if (newPeriodType != periodType) {
                            // update
                            periodType = newPeriodType;

                            // changing the period type means we also
                            // need to rebuild the set of periods for
                            // which we will display data
                            rebuildPeriods();
                            updateChart();
                        }

                    }
                }
            }); // end setOnCheckedChangeListener()

        // initialize state (periodType) to whatever the checked radio
        // button is
        switch (dateFilter.getCheckedRadioButtonId()) {
            case R.id.Day:   periodType = Period.DAY;
                break;
            case R.id.Week:  periodType = Period.WEEK;
                break;
            case R.id.Month: periodType = Period.MONTH;
                break;
        }

        // technology filter -- in case we run both a cell and wifi
        // measures, use these buttons to select which kind of tests to
        // plot.

        final RadioGroup connectivityGroup = (RadioGroup) view.findViewById(R.id.TechnologyFilter);
        if (NxDroid.sharedInstance().getDiagnosticLogs() == 0) {
            connectivityGroup.setContentDescription("TechnologyFilter");
            connectivityGroup.findViewById(R.id.JustWifi).setContentDescription("TechnologyFilterWifi");
            connectivityGroup.findViewById(R.id.JustCell).setContentDescription("TechnologyFilterCell");
            connectivityGroup.findViewById(R.id.CellAndWifi).setContentDescription("TechnologyFilterCellAndWifi");
        }
        connectivityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                    synchronized (TrendsFragment.this) {
                        // get the connectivity type from the button candidate
                        ConnectivityType newConnectivity = null;
                        switch (checkedId) {
                            case R.id.JustWifi:
                                newConnectivity = ConnectivityType.Wifi;
                                break;

                            case R.id.JustCell:
                                newConnectivity = ConnectivityType.Mobile;
                                break;

                            case R.id.CellAndWifi:
                                newConnectivity = ConnectivityType.Unknown;
                                break;
                        }

                        // Reference comparison is enough for enum constants; connectivity is
                        // applied per bar in onChartReady, so no regrouping is needed.
                        if (newConnectivity != connectivity) {
                            // update
                            connectivity = newConnectivity;
                            updateChart();
                        }
                    }
                }
            }); // end setOnCheckedChangeListener()

        // initialize the connecvitity state value to the checked button
        switch (connectivityGroup.getCheckedRadioButtonId()) {
            case R.id.JustWifi: connectivity = ConnectivityType.Wifi;
                break;

            case R.id.JustCell: connectivity = ConnectivityType.Mobile;
                break;

            case R.id.CellAndWifi: connectivity = ConnectivityType.Unknown;
                break;
        }

        // date picker control
        if (datePicker == null) {
            // The pager strip is created once per fragment instance; when the view is recreated
            // the existing instance is reused and only the listener below is attached again.
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            datePicker = new PagerStripFragment();
            ft.replace(R.id.DatePicker, datePicker);

            ft.commit();
        }
        // Paired with removeListener in onDestroyView so a destroyed view does not keep receiving
        // paging events.
        datePicker.addListener(this);

        // initialize
        loaded = new AtomicBoolean(results != null);

        // Label null and one color: all bars belong to a single unlabeled series.
        dataSet = new BarSeriesConfig();
        dataSet.label = null;
        dataSet.colors = new int[] {
            android.support.v4.content.ContextCompat.getColor(context, R.color.primary) };

        // plot -- the chart element is loaded in a child fragment
        if (savedInstanceState == null) {
            // First creation builds the chart with today's date and metric 0, which gives the
            // plain formatter until updateChart sends the real metric.
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();

            chartFragment = BarChartFragment.newInstance
                (buildConfiguration(periodType, 0, new Date()));
            chartFragment.listener = this;

            ft.replace(R.id.Chart, chartFragment);

            ft.commit();
        } else {
            // find the previous chart fragment and reattach
            // the listener to it
            chartFragment = (BarChartFragment) getChildFragmentManager()
                .findFragmentById(R.id.Chart);
            // After a restore the chart fragment already exists in the child manager, so only its
            // listener is pointed back at this fragment.
            chartFragment.listener = this;
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Registered here and removed in onDestroyView, so reloads are only requested while a view
        // exists.
        reportListener = new ReloadListener();

        NxDroid.sharedInstance().addReportListener(reportListener);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // No rows yet, either first display or after a failed load: load them behind a
        // LoadingFragment in MainContainer; otherwise redraw from the rows already held.
        if (results == null) {
            LoadingFragment.newInstance
                (getChildFragmentManager(),
                 (ViewGroup) getView().findViewById(R.id.MainContainer),
                 new ResultsLoader())
                .startLoading();
        } else {
            updateChart();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Undoes the registrations made in onCreateView and onActivityCreated.
        datePicker.removeListener(this);

        NxDroid.sharedInstance().removeReportListener(reportListener);
    }

    @Override
    public void onBack()
    {
        // Paging is not bounded here; updateChart falls back to the current date and onChartReady
        // draws nothing when the index is outside periods.
        periodIndex--;
        updateLabels();
        updateChart();
    }

    @Override
    public void onForward()
    {
        // Moving forward goes toward newer periods, since periods are ordered oldest first.
        periodIndex++;
        updateLabels();
        updateChart();
    }

    // Begin BarChartFragment callbacks

    @Override
    public void onChartReady(BarChartManager plot)
    {
        // Until a load has succeeded the chart is left empty and the helper is not kept.
        if (loaded.get()) {
            // called on creating view, let me assign you a helper object
            this.plot = plot;

            // the plot is ready to be filled
            int index = periodIndex;
            // Guards against an index moved out of range by onBack or onForward.
            if (periods != null
                && index < periods.size()
                && index >= 0) {
                // render the selected period
                selectedDate = periods.get(index);
                // Rows for the selected period; each is sorted into a bucket that matches one bar.
                List<JobRow> rows = resultsByDate.get(selectedDate);
                Calendar cal = Calendar.getInstance();

                // populate each time slot
                HashMap<Integer, List<JobRow.TaskData>> chunks =
                    new HashMap<Integer, List<JobRow.TaskData>>();
                // Rows in resultsByDate all have a timestamp, since rebuildPeriods skips rows
                // without one.
                for (int j = 0; j < rows.size(); j++) {
                    JobRow row = rows.get(j);

                    // compute bucket
                    Integer bucket;
                    cal.setTime(new Date(row.report.getTimestamp()));
                    // Bucket key per period type, e.g. a test at 14:30 goes to bucket 14 in day
                    // view, a Tuesday to DAY_OF_WEEK 3 in week view, the 17th to 17 in month view.
                    if (periodType == Period.DAY) {
                        bucket = new Integer(cal.get(Calendar.HOUR_OF_DAY));
                    } else if (periodType == Period.WEEK) {
                        bucket = new Integer(cal.get(Calendar.DAY_OF_WEEK));
                    } else {
                        bucket = new Integer(cal.get(Calendar.DAY_OF_MONTH));
                    }

                    // prepare the chunk
                    List<JobRow.TaskData> chunk = chunks.get(bucket);
                    // The bucket is created even when the row is then filtered out; an empty list
                    // later averages to null, the same as a missing bucket.
                    if (chunk == null) {
                        chunk = new ArrayList<JobRow.TaskData>();
                        chunks.put(bucket, chunk);
                    }

                    // filter based on technology
                    if ((connectivity == ConnectivityType.Wifi
                         && row.wifi)
                        || (connectivity == ConnectivityType.Mobile
                            && row.cellular)
                        || (connectivity == ConnectivityType.Unknown)) {
                        // find the job data we care about
                        JobRow.TaskData latencyTaskData = null, dataTaskData = null;
                        // A row passes when its wifi or cellular flag matches the filter or the
                        // filter is Unknown; each task must then match the connectivity too.
                        // Latency keeps the last Ping or Udp task, throughput the last Http or
                        // HttpStreams task in the wanted direction, so a row adds at most one task
                        // to its bucket.
                        for (JobRow.TaskData data : row.tasks) {
                            if (data.connectivity == connectivity
                                || connectivity == ConnectivityType.Unknown) {
                                if (metric == Metric.LATENCY &&
                                    (data.type == TaskType.Ping
                                     || data.type == TaskType.Udp)) {
                                    // the last latency result wins
                                    latencyTaskData = data;
                                } else if (metric != Metric.LATENCY
                                           && (data.type == TaskType.Http
                                               || data.type == TaskType.HttpStreams)) {
                                    // if the goal is to compare download
                                    // or upload, any other value is not
                                    // relevant
                                    if (data.direction == NetDirection.Download
                                        && metric == Metric.DOWNLOAD) {
                                        dataTaskData = data;
                                    } else if (data.direction == NetDirection.Upload
                                               && metric == Metric.UPLOAD) {
                                        dataTaskData = data;
                                    }
                                }
                            }
                        }
                        // Only one of the two can be non-null, since the metric selects either the
                        // latency branch or the throughput branch.
                        if (latencyTaskData != null) {
                            chunk.add(latencyTaskData);
                        }
                        if (dataTaskData != null) {
                            chunk.add(dataTaskData);
                        }
                    }


                }

                // convert the summary to y values per bar
                if (periodType == Period.DAY) {
                    // Always 24 bars for hours 0 to 23, matching the 24 x labels; an hour with no
                    // successful task passes null.
                    for (int i = 0; i < 24; i ++) {
                        Float y = averageValue(chunks.get(i));
                        this.plot.addValue(y, dataSet);
                    }
                } else if (periodType == Period.WEEK) {
                    cal.setTime(selectedDate);
                    int firstDayOfWeek = cal.getFirstDayOfWeek();
                    for (int i = 0; i < 7; i ++) {
                        // days of the week are numbered 1 to 7
                        Float y = averageValue(chunks.get(((firstDayOfWeek + i - 1) % 7 + 1)));
                        this.plot.addValue(y, dataSet);
                    }
                } else if (periodType == Period.MONTH) {
                    cal.setTime(selectedDate);
                    // One bar per day of the selected month, e.g. 30 for a 30-day month, matching
                    // the xLabels buildConfiguration builds from the same period.
                    for (int i = 1;
                         i <= cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                         i ++) {
                        Float y = averageValue(chunks.get(i));
                        this.plot.addValue(y, dataSet);
                    }
                }
            }
        }
    }


    // End BarChartFragment callbacks

    private static Float averageValue(List<JobRow.TaskData> elements)
    {
        // Null input means no row fell into this bucket.
        if (elements != null) {
            float y = 0.0f;
            int total = 0;
            for (JobRow.TaskData data : elements) {
                // A task counts only if at least one repetition did not fail, e.g. 3 executed and
                // 3 failed is skipped.
                if (data.executedRepetitions > data.failedRepetitions) {
                    // test went OK
                    if (data.type == TaskType.Ping
                        || data.type == TaskType.Udp) {
                        // Latency averages are divided by 1000 before averaging, e.g. 25000
                        // contributes 25.
                        y += data.average / 1000.0f;
                    } else {
                        // Throughput prefers sustainedThroughput and falls back to average when it
                        // is negative.
                        if (data.sustainedThroughput >= 0) {
                            y += data.sustainedThroughput;
                        } else {
                            y += data.average;
                        }
                    }

                    total ++;
                }

            }

            // compute average
            if (total > 0) {
                // Mean over the counted tasks, e.g. values 10 and 20 give 15.
                return new Float(y / total);
            }
        }

        // no successful runs for this time slot
        return null;
    }

    /**
     * Synchronized on the fragment; the selectors call it while already holding that monitor,
     * which Java allows since the lock is reentrant.
     */
    private synchronized void updateChart()
    {
        // use the selected period if it is well-defined
        Date address;
        if (periodIndex >= 0
            && (periods != null)
            && (periodIndex < periods.size())) {
            // The date decides which month's day count the x axis gets in month view.
            address = periods.get(periodIndex);
        } else {
            address = new Date(); /* could not locate specific address
                                   * in state, so fall back to the
                                   * current point in time */
        }

        // Only the layout and labels are sent here; bars are added in onChartReady once the chart
        // hands back its manager.
        chartFragment.updateConfiguration(
            buildConfiguration(periodType, metric, address));
    }

    private synchronized void rebuildPeriods()
    {
        // Does nothing until results are loaded, so a period-type change before loading only
        // updates the stored type.
        if (results != null) {
            // populate map of dates on which an event took place
            resultsByDate = new HashMap<>();
            // periods is cleared in place, while resultsByDate and periodLabels are replaced with
            // new objects.
            periods.clear();
            periodLabels = new ArrayList<>();

            // group the results by period
            Calendar cal = Calendar.getInstance();
            for (int i = 0; i < results.size(); i++) {
                JobRow row = results.get(i);

                Long timestamp = row.report.getTimestamp();

                // Rows without a timestamp are left out of every period.
                if (timestamp != null) {
                    cal.setTime(new Date(timestamp));
                    if (periodType == Period.DAY) {
                        // retrieve all year and day info - we don't want hours
                        int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
                        int year = cal.get(Calendar.YEAR);
                        
                        // clear zeroes every field including milliseconds, so only year and day
                        // survive and equal days yield equal keys.
                        cal.clear();
                        
                        cal.set(Calendar.DAY_OF_YEAR, dayOfYear);
                        cal.set(Calendar.YEAR, year);
                    } else if (periodType == Period.WEEK) {
                        // retrieve all year and week info - we don't want the actual date
                        int week = cal.get(Calendar.WEEK_OF_YEAR);
                        int year = cal.get(Calendar.YEAR);

                        cal.clear();

                        // set to last day of week
                        cal.set(Calendar.DAY_OF_WEEK, cal.getActualMaximum(Calendar.DAY_OF_WEEK));
                        // The key is placed on DAY_OF_WEEK 7, the actual maximum of that field,
                        // within the given week and year.
                        cal.set(Calendar.WEEK_OF_YEAR, week);
                        cal.set(Calendar.YEAR, year);
                    } else {  // assume period == MONTH
                        // retrieve all year, month info - we don't want the actual date
                        int month = cal.get(Calendar.MONTH);
                        int year = cal.get(Calendar.YEAR);

                        cal.clear();
                        
                        // set to last day of month
                        cal.set(Calendar.MONTH, month);
                        // Day of month is set to the largest day the calendar reports for the
                        // month just set.
                        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                        cal.set(Calendar.YEAR, year);
                    }
                    
                    // set to last hour of the last day of the date range
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    // Every key ends at 23:59:59 with zero milliseconds, so rows of one period
                    // share one key.
                    cal.set(Calendar.MINUTE, 59);
                    cal.set(Calendar.SECOND, 59);

                    Date date = cal.getTime();

                    List<JobRow> tmpResults = resultsByDate.get(date);
                    // A new key is appended to periods the first time it is seen, keeping periods
                    // in row order.
                    if (tmpResults == null) {
                        tmpResults = new ArrayList<JobRow>();
                        periods.add(date);
                    }
                    tmpResults.add(row);
                    resultsByDate.put(date, tmpResults);
                }
            }

            // selectIndex ends as the last period whose start lies before the previously selected
            // key, so switching period type stays near the same point in time; with nothing
            // selected before, the newest period is shown.
            int selectIndex = 0;
            if (periodType == Period.DAY) {
                // build the period labels
                SimpleDateFormat sdf = new SimpleDateFormat("d MMM", Locale.getDefault());
                for (int i = 0; i < periods.size(); i ++) {
                    Date date = periods.get(i);
                    cal.setTime(date);
                    // The start of the day is compared, not the key, so a selected key from the
                    // same day counts as later.
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);

                    if (selectedDate != null
                        && cal.getTime().before(selectedDate)) {
                        selectIndex = i;
                    }

                    // Day labels show the day number and abbreviated month, e.g. "5" followed by
                    // the month abbreviation.
                    periodLabels.add(sdf.format(date));
                }
            } else if (periodType == Period.WEEK) {
                // build the period labels
                SimpleDateFormat sdf =  new SimpleDateFormat("MMM", Locale.getDefault());
                for (int i = 0; i < periods.size(); ++i) {
                    Date date = periods.get(i);
                    cal.setTime(date);
                    // The week label spans the key's day and the day six days earlier; the start
                    // month is printed only when it differs, giving "10 - 16" plus month, or "28"
                    // plus month, " - 3" plus the next month.
                    int endDay = cal.get(Calendar.DAY_OF_MONTH);
                    String endMonth = sdf.format(cal.getTime());

                    cal.add(Calendar.DAY_OF_MONTH, -6);

                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);

                    int startDay = cal.get(Calendar.DAY_OF_MONTH);
                    String startMonth = sdf.format(cal.getTime());

                    if (selectedDate != null
                        && cal.getTime().before(selectedDate)) {
                        selectIndex = i;
                    }

                    String interval = "" + startDay
                        + (startMonth.equals(endMonth) ? "" : " " + startMonth)
                        + " - " + endDay + " " + endMonth;
                    periodLabels.add(interval);
                }
            } else if (periodType == Period.MONTH) {
                // build the period labels
                SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
                for (int i = 0; i < periods.size(); ++i) {
                    Date date = periods.get(i);
                    cal.setTime(date);
                    // Moves to the first day of the month at midnight so the comparison below uses
                    // the start of the period.
                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);

                    if (selectedDate != null
                        && cal.getTime().before(selectedDate)) {
                        selectIndex = i;
                    }

                    // Month labels show the abbreviated month and the four-digit year.
                    periodLabels.add(sdf.format(date));
                }
            }

            // page to the final element unless a period was selected before
            periodIndex = selectedDate == null ?
                periodLabels.size() - 1 : selectIndex;

            // update labels and state
            updateLabels();
        }
    }

    /**
     * Fills the pager strip with the previous, current and next labels around periodIndex,
     * clearing any that have no neighbor.
     */
    private void updateLabels()
    {
        if (periodLabels == null || periodLabels.size() == 0) {
            // The casts pick the String overloads of the pager setters when passing null.
            datePicker.setBackText((String) null);
            datePicker.setForwardText(null);
            datePicker.setCurrentText((String) null);
        } else {
            // there is a list of entries -- we must print the right one
            if (periodLabels.size() <= 1
                || periodIndex <= 0) {
                // no back neighbor
                datePicker.setBackText((String) null);
            } else {
                datePicker.setBackText(periodLabels.get(periodIndex - 1));
            }

            // show the current label
            datePicker.setCurrentText(periodLabels.get(periodIndex));

            // The last index is the newest period, so there is nothing to page forward to.
            if (periodIndex >= (periodLabels.size() - 1)) {
                // the current label is the last element in the list,
                // so no forward label
                datePicker.setForwardText(null);
            } else {
                // there is a forward neighbor
                datePicker.setForwardText(periodLabels.get(periodIndex + 1));
            }
        }
    }

    /**
     * Builds a complete chart configuration for a period type, metric and date; it reads context,
     * so it needs onCreateView to have run first.
     */
    private Configuration buildConfiguration(int period, int metric, Date selectedPeriod)
    {
        Configuration config = new Configuration();
        // 1. bar chart
        config.axisMax = null;
        config.axisMin = 0;
        config.description = "";
        config.axisStartAtZero = true;
        config.reversedOrder = false;

        // some bar chart options
        config.animateXY = true;
        config.animateXDuration = 1000;
        config.animateYDuration = 1000;

        // chart background
        config.backgroundColor = android.support.v4.content.ContextCompat.getColor(context, R.color.page);

        // axis text color
        config.xTextColor = Color.BLACK;
        config.leftTextColor = Color.BLACK;

        // legenda display
        config.legendTextColor = Color.BLACK;

        config.highlightEnabled = true;

        // chart interaction
        config.dragEnabled = true;
        config.pinchZoomEnabled = true;
        config.touchEnabled = false;
        config.markerEnabled = true;

        // printed coordinates
        config.drawBorders = false;

        // printed lines
        config.drawGridBackground = false;
        config.drawLeftGridLines = true;
        config.drawXGridLines = false;

        // bar shade
        config.scaleEnabled = true;
        config.drawBarShadow = false;

        // label formatter
        config.valueUnit = "";
        config.unitSpaced = true;
        // Metric 0 only comes from the first chart creation in onCreateView and gives plain number
        // formatting.
        if (metric == 0) {
            config.formatterType = PlotDefaults.PLAIN;
        } else if (metric == Metric.LATENCY) {
            config.formatterType = PlotDefaults.LATENCY;
        } else {
            config.formatterType = PlotDefaults.THROUGHPUT;
        }

        // (bar) entries' labels in the x axis
        config.drawXLabels = true;

        // printed coordinates
        config.drawLeftLabels = true;

        // display value labels in each item
        config.drawValueLabels = false;

        // legenda
        config.legendEnabled = false;
        config.legendPosition = Legend.LegendPosition.BELOW_CHART_LEFT;

        // message displayed when no data is available
        config.noDataText = context.getResources().getString(R.string.no_data);

        config.title = null;

        Calendar calHelper = Calendar.getInstance();
        calHelper.set(Calendar.HOUR, 0);
        calHelper.set(Calendar.MINUTE, 0);
        calHelper.set(Calendar.SECOND, 0);
        calHelper.set(Calendar.MILLISECOND, 0);

        // build xValues
        config.xLabels = new ArrayList<>();
        if (period == Period.DAY) {
            // from 0 to 23
            // every hour
            // format "H:mm"
            SimpleDateFormat df = new SimpleDateFormat("H:mm", Locale.getDefault());
            // 24 hour labels formatted "H:mm", from "0:00" to "23:00", one per bar in
            // onChartReady.
            for (int i = 0; i <= 23; i ++) {
                calHelper.set(Calendar.HOUR_OF_DAY, i);
                config.xLabels.add(df.format(calHelper.getTime()));
            }
        } else if (period == Period.WEEK) {
            // every day starting from the first day of the week
            // format "EEE"
            SimpleDateFormat df =  new SimpleDateFormat("EEE", Locale.getDefault());
            // Weekday names abbreviated for the default locale, starting at the locale's first day
            // of week, 7 labels to line up with the 7 bars.
            int firstDayOfWeek = calHelper.getFirstDayOfWeek();
            for (int i = 0; i < 7; i ++) {
                // wraps around the end of the week
                calHelper.set(Calendar.DAY_OF_WEEK, (firstDayOfWeek + i) % 7);
                config.xLabels.add(df.format(calHelper.getTime()));
            }
        } else { //period == Period.MONTH)
            // from 1 to 31 or 30 or 28 or 29
            // every day
            calHelper.setTime(selectedPeriod);
            // Labels "1" to the number of days in the selected month, one per bar.
            int maxDays = calHelper.getActualMaximum(Calendar.DAY_OF_MONTH);
            for (int i = 0; i < maxDays; i ++) {
                // add one if we want to start from 1 instead of 0
                config.xLabels.add("" + (i + 1));
            }
        }
        return config;
    }

    // Loads the stored cycle reports on fragment start and on
    // refresh and hands them to the chart
    public final class ResultsLoader implements LoadingFragment.TaskCallback
    {
        /**
         * Filled by load and read by onResult, which copies it into results.
         */
        private List<JobRow> loadedResults;

        @Override
        public Boolean load()
        {
            try {
                // Fetches up to 50 cycle reports and sorts them by timestamp ascending, so periods
                // run oldest to newest and the default index lands on the newest.
                List<CycleReport> cycles = CycleReport.findAll(50);
                Collections.sort(cycles, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2)
                        {
                            CycleReport t1 = (CycleReport) o1;
                            CycleReport t2 = (CycleReport) o2;
                            return t1.getTimestamp().compareTo(t2.getTimestamp());
                        }
                    });
                if (cycles != null) {
                    loadedResults = JobRow.fromReports(cycles,
                                                       getActivity());
                }
            }
            catch (Exception ex) {
                // Any failure is logged with the tag "NxDroid" and reported as false, so onResult
                // leaves the current state unchanged.
                Log.e("NxDroid", ex.toString());
                return false;
            }
            return true;
        }

        @Override
        public void onResult(Boolean result)
        {
            // A null view means the fragment's view was destroyed while loading; the result is
            // then dropped.
            if (result && getView() != null) {
                // mark the data as available for the chart
                loaded.set(true);

                // store the results
                results = loadedResults;
                // An empty or missing result shows the empty message and hides the chart without
                // touching periods.
                if (results == null || results.size() == 0) {
                    // print "no data available"
                    chartContainer.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    chartContainer.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    // Regroup first so updateChart and the following onChartReady see the new
                    // periods and index.
                    rebuildPeriods();
                    updateChart();
                }
            }
        }

        @Override
        public String getMessage()
        {
            // Text shown by the LoadingFragment while load runs.
            return getString(R.string.retrieving_data);
        }

    } /* end ResultsLoader */

    /**
     * Receives report events from the shared NxDroid instance and only acts on job reports.
     */
    public final class ReloadListener extends ReportListener
    {
        @Override
        public void onLogAgentJobReport()
        {
            // reload the results when a new job report arrives
            handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The view may be gone by the time the posted runnable runs, so the reload
                        // is skipped then.
                        if (getView() != null) {
                            LoadingFragment.newInstance(getChildFragmentManager(),
                                                        (ViewGroup) getView().findViewById(R.id.MainContainer),
                                                        new ResultsLoader())
                                .startLoading();
                        }
                    }
                });
        }

        // not used
        @Override public void onLogAgentFeedbackReport() {}
        /**
         * The remaining report kinds do not change the trend data.
         */
        @Override public void onLogAgentCallReport() {}
        @Override public void onNewTaskReport(TaskReport task) {}
        @Override public void onEventReport(EventReport task) {}
    } /* end ReloadListener */

    // internal enumeration of possibile state options for the chart in
    // this fragment
    private static final class Metric
    {
        /**
         * Values start at 1, leaving 0 free to mean "no metric" in buildConfiguration.
         */
        public static final int LATENCY = 1;
        public static final int UPLOAD = 2;
        public static final int DOWNLOAD = 3;

        private static final int[] values =
        {
            LATENCY,
            UPLOAD,
            DOWNLOAD
        };

        /**
         * Only holds the constants; instances are never needed.
         */
        protected Metric() {}
    } /* end class Metric */
    private static final class Period
    {
        /**
         * Values start at 1; the selectors leave 0 for an unknown button.
         */
        public static final int DAY = 1;
        public static final int WEEK = 2;
        public static final int MONTH = 3;

        private static final int[] values =
            {
                DAY,
                WEEK,
                MONTH
            };

        protected Period() {}
    } /* end class Period */
} /* end class TrendsFragment */

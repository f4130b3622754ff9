/*
 * Shows how many seconds the device spent on each radio technology (4G, 3G, 2G) or with no
 * service, for one day, week or month, as a stacked bar chart. The previous and next periods sit
 * in a pager strip beside it. A PeriodLoader runs inside a LoadingFragment and fills a three-slot
 * array of UsagePeriod (previous, current, next) from DeviceStatsReport queries. Its onResult
 * copies that array into the fragment, relabels the pager and pushes a new chart configuration.
 * onChartReady then feeds the current period's per-bucket seconds into the chart. Radio-button
 * changes, paging and onResume each start a fresh loader; paging reuses the shifted neighbours so
 * that only the missing slot is queried.
 */
package ch.dorlevan.nxdroid.app.ui.network.usage;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.common.LoadingFragment;
import ch.dorlevan.nxdroid.fragments.PagerStripFragment;
import ch.dorlevan.nxdroid.fragments.plots.axis.PlotDefaults;
import ch.dorlevan.nxdroid.fragments.plots.bar.BarChartFragment;
import ch.dorlevan.nxdroid.fragments.plots.bar.BarChartManager;
import ch.dorlevan.nxdroid.fragments.plots.bar.BarSeriesConfig;
import ch.dorlevan.nxdroid.fragments.plots.bar.Configuration;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.reports.DeviceStatsReport;
import ch.dorlevan.nxdroid.icons.EventTracker;

import com.github.mikephil.charting.components.Legend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TechUsageFragment extends Fragment implements PagerStripFragment.PagerListener, BarChartFragment.BarChartListener {

    /**
     * Application context taken in onCreate; getMessage and buildConfiguration read colours and
     * strings through it.
     */
    private Context context;

    // Filter by time
    private enum TimeFilter {
        DAY, WEEK, MONTH
    }

    /**
     * Stays null until onCreateView reads the checked radio button; after that the radio listener
     * replaces it.
     */
    private TimeFilter timeFilter = null;

    /**
     * One loaded period with one entry per chart bar in each list: 24 hourly buckets for DAY, one
     * bucket per calendar day for WEEK and MONTH. hasData is true when at least one bucket ended
     * up non-zero.
     */
    private class UsagePeriod {
        public final Date start;
        public final Date end;
        TimeFilter filter;
        List<Integer> rxLevSeconds;
        List<Integer> rscpSeconds;
        List<Integer> rsrpSeconds;
        List<Integer> noServiceSeconds;
        boolean hasData;

        /**
         * The list parameters come in the order rsrp, rscp, rxLev, noService, which is not the
         * field order; buildPeriod passes them in that parameter order.
         */
        public UsagePeriod(Date start, Date end, TimeFilter filter, List<Integer> rsrpSeconds, List<Integer> rscpSeconds, List<Integer> rxLevSeconds, List<Integer> noServiceSeconds, boolean hasData) {
            this.start = start;
            this.end = end;
            this.filter = filter;
            this.rxLevSeconds = rxLevSeconds;
            this.rscpSeconds = rscpSeconds;
            this.rsrpSeconds = rsrpSeconds;
            this.noServiceSeconds = noServiceSeconds;
            this.hasData = hasData;
        }

        /**
         * Builds the pager text for the period. DAY gives day and short month; WEEK gives a start
         * and end day range; MONTH gives short month and year.
         */
        public String formatLabel() {
            String label = "";
            if (this.filter == TimeFilter.DAY) {
                SimpleDateFormat day = new SimpleDateFormat("d MMM", Locale.getDefault());

                label = day.format(start);
            } else if (this.filter == TimeFilter.WEEK) {
                SimpleDateFormat month = new SimpleDateFormat("MMM", Locale.getDefault());
                Calendar calendar = Calendar.getInstance();

                calendar.setTime(start);
                int startD = calendar.get(Calendar.DAY_OF_MONTH);
                // The start month is printed only when it differs from the end month. A week
                // running from the 29th into the 4th of the next month shows both month names; a
                // week inside one month reads like "3 - 9 Mar".
                String startM = month.format(start).equals(month.format(end)) ? "" : " " + month.format(start);

                calendar.setTime(end);
                int endD = calendar.get(Calendar.DAY_OF_MONTH);
                String endM = month.format(end);

                label = startD + startM + " - " + endD + " " + endM;
            } else {
                SimpleDateFormat monthYear = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
                label = monthYear.format(start);
            }

            return label;
        }
    }

    private View rootView;
    private PagerStripFragment datePicker;
    private BarChartFragment chartFragment;
    private Date currentDate = new Date();
    /**
     * Slot 0 is the previous period, slot 1 the shown one and slot 2 the next. A neighbour slot is
     * null when no period with data was found.
     */
    private UsagePeriod[] periods = new UsagePeriod[3];
    private BarChartManager chartData;
    private BarSeriesConfig chartColors;
    /**
     * Set by onResult once the periods are in place; onChartReady fills the chart only after this
     * is true.
     */
    private AtomicBoolean dataReady;

    /**
     * Background task that fills its own periods array, computing only the slots that are still
     * null. The array is a fresh or cloned one, so the fragment's array is replaced in onResult
     * rather than changed while loading.
     */
    private class PeriodLoader implements LoadingFragment.TaskCallback {
        private TimeFilter filter;

        private UsagePeriod[] periods;

        public PeriodLoader(TimeFilter filter, UsagePeriod[] periods) {
            this.periods = periods;
            this.filter = filter;
        }

        /**
         * Returns the first instant (isEnd false) or last second (isEnd true) of the period that
         * lies span periods away from basis. For example, a basis at 14:30 with DAY and span 0
         * gives 00:00:00 and 23:59:59 of that same day; with span -1 it gives the day before.
         */
        private Date computeBoundary(Date basis, TimeFilter filter, int span, boolean isEnd) {
            Calendar cal = Calendar.getInstance();

            cal.setTime(basis);
            int day = cal.get(Calendar.DAY_OF_YEAR);
            int month = cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);

            // Clearing drops the time of day and all other fields, so the boundary falls on
            // midnight and only year, day or month set below count.
            cal.clear();
            cal.set(Calendar.YEAR, year);

            if (filter == TimeFilter.DAY) {
                cal.set(Calendar.DAY_OF_YEAR, day);
                cal.add(Calendar.DAY_OF_YEAR, span);
                // End is the next period's start minus one second, so a start and end pair never
                // overlap the neighbouring period.
                if (isEnd) {
                    cal.add(Calendar.DAY_OF_YEAR, 1);
                    cal.add(Calendar.SECOND, -1);
                }
            } else if (filter == TimeFilter.WEEK) {
                cal.set(Calendar.DAY_OF_YEAR, day);
                cal.add(Calendar.DAY_OF_YEAR, span * 7);
                // Make the calendar recompute its fields before the day of week is set
                cal.get(Calendar.WEEK_OF_YEAR);
                cal.get(Calendar.MONTH);
                // Moves back to the locale's first day of the week, which turns any day inside the
                // week into that week's start.
                cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
                if (isEnd) {
                    cal.add(Calendar.DAY_OF_WEEK, 7);
                    cal.add(Calendar.SECOND, -1);
                }
            } else {
                // The day is set to 1 before the month is applied, so a basis on the 31st cannot
                // spill into the following month.
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                cal.set(Calendar.MONTH, month);
                cal.add(Calendar.MONTH, span);
                if (isEnd) {
                    cal.add(Calendar.MONTH, 1);
                    cal.add(Calendar.SECOND, -1);
                }
            }

            return cal.getTime();
        }

        /**
         * Searches for a period with data starting at the given bounds and stepping one period at
         * a time. It returns the first period with data, or the last one built if none has data.
         */
        private UsagePeriod loadPeriods(Date start, Date end, TimeFilter filter, boolean forward) {
            // Iter until a period applies
            Calendar c = Calendar.getInstance();

            UsagePeriod checkedPeriod = null;

            if (forward) {
                Date now = new Date();

                // Forward search stops once the candidate start is no longer before now. If the
                // first start is already in the future, no period is built and null is returned.
                while(now.after(start) && (checkedPeriod == null || !checkedPeriod.hasData)) {
                    checkedPeriod = buildPeriod(start, end);
                    start = computeBoundary(start, filter, 1, false);
                    end = computeBoundary(end, filter, 1, true);
                }
            } else {
                // Backward search goes no further back than three months before now.
                c.setTime(new Date());
                c.add(Calendar.MONTH, -3);
                Date limit = c.getTime();
                Date from = start;
                Date to = end;
                while(limit.before(from) && (checkedPeriod == null || !checkedPeriod.hasData)) {
                    checkedPeriod = buildPeriod(from, to);
                    from = computeBoundary(from, filter, -1, false);
                    to = computeBoundary(to, filter, -1, true);
                }

                // With nothing found in that window, the originally requested period is returned
                // even though it is empty, so the current slot always gets a period.
                if (checkedPeriod == null || !checkedPeriod.hasData) {
                    checkedPeriod = buildPeriod(start, end);
                }
            }

            return checkedPeriod;
        }

        /**
         * Queries all reports between start and end and sums each counter into buckets: hours for
         * DAY, local days for WEEK and MONTH.
         */
        private UsagePeriod buildPeriod(Date start, Date end) {
            List<DeviceStatsReport> result = DeviceStatsReport.findFromDateToDate(start, end, true);
            UsagePeriod period;

            if (filter.equals(TimeFilter.DAY)) {
                // Extract
                Integer[] rxSeconds = new Integer[24];
                Integer[] rscpSeconds = new Integer[24];
                Integer[] rsrpSeconds = new Integer[24];
                Integer[] noServiceSeconds = new Integer[24];

                Arrays.fill(rxSeconds, 0);
                Arrays.fill(rscpSeconds, 0);
                Arrays.fill(rsrpSeconds, 0);
                Arrays.fill(noServiceSeconds, 0);

                Calendar calendar = Calendar.getInstance();
                Integer total = 0;
                for(DeviceStatsReport r : result) {
                    calendar.setTime(new Date(r.getTimestamp()));
                    // The hour is read in the default time zone, giving bucket indexes 0 to 23.
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);

                    rxSeconds[hour] += r.getRxLevSeconds();
                    rscpSeconds[hour] += r.getRscpSeconds();
                    rsrpSeconds[hour] += r.getRsrpSeconds();
                    noServiceSeconds[hour] += r.getNoServiceSeconds();

                    // If a report would push one hour past 3600 seconds in total, its four values
                    // are taken back out, so no bar exceeds an hour.
                    if (rxSeconds[hour] + rscpSeconds[hour] + rsrpSeconds[hour] + noServiceSeconds[hour] > 3600) {
                        rxSeconds[hour] -= r.getRxLevSeconds();
                        rscpSeconds[hour] -= r.getRscpSeconds();
                        rsrpSeconds[hour] -= r.getRsrpSeconds();
                        noServiceSeconds[hour] -= r.getNoServiceSeconds();
                    }

                    // total is used only for the greater-than-zero test that sets hasData.
                    total += (rxSeconds[hour] + rscpSeconds[hour] + rsrpSeconds[hour] + noServiceSeconds[hour]);
                }

                period = new UsagePeriod(start, end, filter, Arrays.asList(rsrpSeconds), Arrays.asList(rscpSeconds), Arrays.asList(rxSeconds), Arrays.asList(noServiceSeconds), (total > 0));
            } else {
                // Extract
                TimeZone zone = TimeZone.getDefault();
                // Number of local days between start and end. Time-zone offsets are added so that
                // a daylight-saving shift does not change the count. A 30-day month runs from
                // 00:00:00 to 23:59:59 of day 30, which is 30 days less one second; ceil turns
                // that into 30 buckets.
                int days = (int) Math.ceil((end.getTime() + zone.getOffset(end.getTime()) - start.getTime() - zone.getOffset(start.getTime())) / (86400 * 1000f));
                Integer[] rxSeconds = new Integer[days];
                Integer[] rscpSeconds = new Integer[days];
                Integer[] rsrpSeconds = new Integer[days];
                Integer[] noServiceSeconds = new Integer[days];

                Arrays.fill(rxSeconds, 0);
                Arrays.fill(rscpSeconds, 0);
                Arrays.fill(rsrpSeconds, 0);
                Arrays.fill(noServiceSeconds, 0);

                Integer total = 0;
                for(DeviceStatsReport r : result) {
                    // A report's local offset from the period start, floored to whole days. A
                    // report 1.5 days after the start lands in bucket 1.
                    int day = (int) Math.floor((r.getTimestamp() + zone.getOffset(r.getTimestamp()) - start.getTime() - zone.getOffset(start.getTime())) / (86400 * 1000f));

                    rxSeconds[day] += r.getRxLevSeconds();
                    rscpSeconds[day] += r.getRscpSeconds();
                    rsrpSeconds[day] += r.getRsrpSeconds();
                    noServiceSeconds[day] += r.getNoServiceSeconds();

                    // Same cap as the hourly case, but at 86400 seconds per day.
                    if (rxSeconds[day] + rscpSeconds[day] + rsrpSeconds[day] + noServiceSeconds[day] > 86400) {
                        rxSeconds[day] -= r.getRxLevSeconds();
                        rscpSeconds[day] -= r.getRscpSeconds();
                        rsrpSeconds[day] -= r.getRsrpSeconds();
                        noServiceSeconds[day] -= r.getNoServiceSeconds();
                    }

                    total += (rxSeconds[day] + rscpSeconds[day] + rsrpSeconds[day] + noServiceSeconds[day]);
                }

                period = new UsagePeriod(start, end, filter, Arrays.asList(rsrpSeconds), Arrays.asList(rscpSeconds), Arrays.asList(rxSeconds), Arrays.asList(noServiceSeconds), (total > 0));
            }

            return period;
        }

        @Override
        public String getMessage() {
            return context.getString(R.string.loading);
        }

        /**
         * Fills the null slots in order: current, then previous, then next. The neighbours are
         * placed relative to the current period's position.
         */
        @Override
        public Boolean load() {
            Date today = new Date();

            // Make sure current date is not in the future
            if (currentDate.after(today)) {
                currentDate = today;
            }

            // Find current date
            Date start = null;
            // After paging, slot 1 already holds the new current period, and its start anchors the
            // neighbours.
            if (periods[1] != null) {
                start = periods[1].start;
            } else {
                start = currentDate;
            }

            // Is the current period invalid?
            if (periods[1] == null || periods[1].end.after(today)) {
                // A current period still running (end after now) is reloaded so that it picks up
                // new reports. The backward search may settle on an earlier period with data.
                Date startPeriod = computeBoundary(start, filter, 0, false);
                Date endPeriod = computeBoundary(start, filter, 0, true);

                periods[1] = loadPeriods(startPeriod, endPeriod, filter, false);
                // Once the current period is rebuilt, its last second becomes the anchor. Span -1
                // and +1 from that instant still give the periods just before and after it.
                start = periods[1].end;
            }

            // Continue building periods with current date as the new start date
            // Find previous period
            if (periods[0] == null) {
                // The previous period uses the backward search, so it can skip empty periods but
                // stays within the three-month window.
                Date startPeriod = computeBoundary(start, filter, -1, false);
                Date endPeriod = computeBoundary(start, filter, -1, true);

                periods[0] = loadPeriods(startPeriod, endPeriod, filter, false);
            }

            // Find next period
            if (periods[2] == null) {
                // The next period uses the forward search, which stops at now, so this slot can
                // stay null or hold an empty period.
                Date startPeriod = computeBoundary(start, filter, 1, false);
                Date endPeriod = computeBoundary(start, filter, 1, true);

                periods[2] = loadPeriods(startPeriod, endPeriod, filter, true);
            }

            return true;
        }

        /**
         * Runs with the loader's result. A success of false leaves the fragment's periods, labels
         * and chart unchanged.
         */
        @Override
        public void onResult(Boolean success) {
            if (success) {
                // Update dates
                TechUsageFragment.this.periods[0] = (periods[0] != null && periods[0].hasData) ? periods[0] : null;
                TechUsageFragment.this.periods[1] = periods[1];
                // Neighbours without data are dropped to null, so the pager shows no back or
                // forward text for them; the current period is kept even when empty.
                TechUsageFragment.this.periods[2] = (periods[2] != null && periods[2].hasData) ? periods[2] : null;

                // Set proper labels
                datePicker.setBackText(TechUsageFragment.this.periods[0] != null ? TechUsageFragment.this.periods[0].formatLabel() : null);
                datePicker.setCurrentText(TechUsageFragment.this.periods[1].formatLabel());
                datePicker.setForwardText(TechUsageFragment.this.periods[2] != null ? TechUsageFragment.this.periods[2].formatLabel() : null);

                // This must be set before the chart configuration is updated, or onChartReady
                // would skip filling the values.
                dataReady.set(true);

                if (isAdded()) {
                    UsagePeriod period = TechUsageFragment.this.periods[1];

                    if (period != null) {
                        chartFragment.updateConfiguration(buildConfiguration(period.filter, period.start));
                    }
                }
            }
        }
    }

    /**
     * Builds the chart setup for a filter: stacked bars, no right axis, a legend below the chart,
     * and x labels matching the bucket count of that filter.
     */
    private Configuration buildConfiguration(TimeFilter filter, Date date) {
        // Build configuration
        Configuration conf = new Configuration();

        conf.chartType = 0;
        conf.axisMin = 0;
        conf.title = "";
        conf.stacked = true;
        conf.fitBars = true;
        conf.animateYDuration = 1000;
        conf.animateXDuration = 1000;
        conf.animateXY = true;
        conf.backgroundColor = ContextCompat.getColor(context, R.color.page);

        // Text
        conf.xTextColor = ContextCompat.getColor(context, R.color.text);
        conf.leftTextColor = ContextCompat.getColor(context, R.color.text);
        conf.textStyle = PlotDefaults.DEFAULT_TEXT_STYLE;
        conf.legendTextColor = ContextCompat.getColor(context, R.color.text);

        // Axis
        conf.showXAxis = true;
        conf.drawXLabels = true;
        conf.showLeftAxis = true;
        conf.drawLeftLabels = true;
        conf.showRightAxis = false;

        conf.legendEnabled = true;
        conf.markerLabels = new ArrayList<String>();
        // The legend is used only while the fragment is attached, because getResources needs an
        // attached fragment; otherwise the label list stays empty.
        if (conf.legendEnabled && isAdded())
        try {
            conf.legendEnabled = false;
            conf.markerLabels.add(getResources().getString(R.string._4g));
            conf.markerLabels.add(getResources().getString(R.string._3g));
            conf.markerLabels.add(getResources().getString(R.string._2g));
            conf.markerLabels.add(getResources().getString(R.string.error_no_service));
            conf.legendEnabled = true;
        } catch (Exception e) {
            // The legend stays hidden if its labels can't be loaded
        }

        conf.drawValueLabels = false;
        conf.pinchZoomEnabled = false;
        conf.dragEnabled = true;
        conf.scaleEnabled = false;
        conf.showDescription = false;
        conf.description = "";
        conf.highlightEnabled = false;

        conf.drawXGridLines = true;
        conf.drawLeftGridLines = true;
        conf.drawBorders = false;

        conf.legendWordWrap = false;
        conf.legendPosition = Legend.LegendPosition.BELOW_CHART_LEFT;

        conf.noDataText = context.getString(R.string.no_data);
        conf.data = null;

        // The calendar holds today with the time cleared; it serves only to format the hour and
        // weekday labels.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Build the x-axis labels
        conf.xLabels = new ArrayList<String>();
        if (filter == TimeFilter.DAY) {
            SimpleDateFormat day = new SimpleDateFormat("H:mm", Locale.getDefault());

            for(int i = 0; i <= 23; i++) {
                calendar.set(Calendar.HOUR_OF_DAY, i);
                conf.xLabels.add(day.format((calendar.getTime())));
            }
        } else if (filter == TimeFilter.WEEK) {
            SimpleDateFormat weekDay = new SimpleDateFormat("EEE", Locale.getDefault());
            // Weekday labels start from the locale's first day of the week, matching the start
            // chosen in computeBoundary.
            int start = calendar.getFirstDayOfWeek() % 7;

            for(int i = 0; i < 7; i++) {
                calendar.set(Calendar.DAY_OF_WEEK, (start + i) % 7);
                conf.xLabels.add(weekDay.format((calendar.getTime())));
            }
        } else {
            calendar.setTime(date);

            // Month labels are 1 to the month length of the given date, for example 1 to 28 in a
            // 28-day month. The month buckets in buildPeriod are sized by the same month.
            int max = calendar.getActualMaximum(Calendar.DATE);
            for(int i = 0; i < max; i++) {
                conf.xLabels.add(String.valueOf(i + 1));
            }
        }

        return conf;
    }

    /**
     * Inflates the layout, wires the filter radio group, and adds the chart and pager fragments in
     * a single transaction. It also prepares the bar colours and the readiness flag.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tech_usage_fragment, container, false);

        // Load desired elements
        RadioGroup dateFilter = (RadioGroup) rootView.findViewById(R.id.DateFilter);

        dateFilter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Synchronized on the fragment, the same lock onChartReady takes, so the filter
                // does not change while chart values are being added.
                synchronized (TechUsageFragment.this) {
                    switch (checkedId) {
                        case R.id.Day:
                            timeFilter = TimeFilter.DAY;
                            break;
                        case R.id.Week:
                            timeFilter = TimeFilter.WEEK;
                            break;
                        case R.id.Month:
                            timeFilter = TimeFilter.MONTH;
                            break;
                        default:
                            break;
                    }

                    EventTracker.sendEvent("TechUsage", "Time filter", timeFilter.toString());
                    // An empty array makes the loader rebuild all three periods for the new
                    // filter.
                    LoadingFragment loader = LoadingFragment.newInstance(getChildFragmentManager(), (ViewGroup) rootView.findViewById(R.id.MainContainer), new PeriodLoader(timeFilter, new UsagePeriod[3]));
                    loader.startLoading();
                }
            }
        });

        // Content descriptions are assigned only when getDiagnosticLogs returns 0.
        if (NxDroid.sharedInstance().getDiagnosticLogs() == 0) {
            dateFilter.setContentDescription("DateFilter");
            dateFilter.findViewById(R.id.Day).setContentDescription("DateFilterDay");
            dateFilter.findViewById(R.id.Week).setContentDescription("DateFilterWeek");
            dateFilter.findViewById(R.id.Month).setContentDescription("DateFilterMonth");
        }

        // Load states
        int checkedOption = dateFilter.getCheckedRadioButtonId();

        // Takes the initial filter from the radio button already checked, before the first chart
        // configuration is built.
        switch (checkedOption) {
            case R.id.Month:
                timeFilter = TimeFilter.MONTH;
                break;
            case R.id.Week:
                timeFilter = TimeFilter.WEEK;
                break;
            case R.id.Day:
                timeFilter = TimeFilter.DAY;
                break;
            default:
                break;
        }

        // Chart creation
        chartFragment = BarChartFragment.newInstance(buildConfiguration(timeFilter, currentDate));
        // The chart reports back through onChartReady, and the pager through onBack and onForward.
        chartFragment.listener = this;
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.Chart, chartFragment);

        // Pager fragment initialization
        datePicker = new PagerStripFragment();
        datePicker.addListener(this);
        fragmentTransaction.replace(R.id.DatePicker, datePicker);
        fragmentTransaction.commit();

        chartColors = new BarSeriesConfig();
        chartColors.label = null;
        // The colour order (no service, 2G, 3G, 4G) matches the order of the values that
        // onChartReady passes for each bar.
        chartColors.colors = new int[] {ContextCompat.getColor(context, R.color.no_service),
                                        ContextCompat.getColor(context, R.color.color_2g),
                                        ContextCompat.getColor(context, R.color.color_3g),
                                        ContextCompat.getColor(context, R.color.color_4g)};

        // Starts false, so a chart that becomes ready before the first load completes gets no
        // values.
        dataReady = new AtomicBoolean(false);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is kept rather than the activity, so it stays valid for the
        // loader after the activity goes away.
        context = getActivity().getApplicationContext();
    }

    // Paging operations
    @Override
    public void onBack() {
        // Shift left
        UsagePeriod[] pages = periods.clone();
        // Shifting left turns the old current period into next and the old previous into current.
        // Only the new previous slot is null, so the loader queries just that one.
        pages[2] = pages[1];
        pages[1] = pages[0];
        pages[0] = null;

        LoadingFragment loadingFragment = LoadingFragment.newInstance(getChildFragmentManager(), (ViewGroup) rootView.findViewById(R.id.MainContainer), new PeriodLoader(timeFilter, pages));
        loadingFragment.startLoading();
        EventTracker.sendEvent("TechUsage", "onPreviousPageSelected", timeFilter.toString());
    }

    @Override
    public void onForward() {
        // Shift right
        UsagePeriod[] pages = periods.clone();
        // Mirror of onBack: the old current becomes previous, and only the new next period is
        // loaded.
        pages[0] = pages[1];
        pages[1] = pages[2];
        pages[2] = null;

        LoadingFragment loadingFragment = LoadingFragment.newInstance(getChildFragmentManager(), (ViewGroup) rootView.findViewById(R.id.MainContainer), new PeriodLoader(timeFilter, pages));
        loadingFragment.startLoading();
        EventTracker.sendEvent("TechUsage", "onNextPageSelected", timeFilter.toString());
    }

    /**
     * Adds one stacked bar per bucket of the current period. Nothing is added while the period is
     * missing or the load has not finished.
     */
    @Override
    public void onChartReady(BarChartManager data) {
        synchronized (this) {
            // Fill data
            UsagePeriod period = periods[1];

            if (period != null && dataReady.get()) {
                chartData = data;
                // Remembering the period's end makes a later onResume reload start from the period
                // being viewed, not from the moment the fragment was created.
                currentDate = period.end;

                for(int i = 0; i < period.rscpSeconds.size(); i++) {
                    // The values per bar are no service, 2G (rxLev), 3G (rscp) and 4G (rsrp), in
                    // the same order as chartColors.
                    chartData.addValues(new float[] {period.noServiceSeconds.get(i), period.rxLevSeconds.get(i), period.rscpSeconds.get(i), period.rsrpSeconds.get(i)}, chartColors);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Load data at first instance
        LoadingFragment loadingFragment = LoadingFragment.newInstance(getChildFragmentManager(), (ViewGroup) rootView.findViewById(R.id.MainContainer), new PeriodLoader(timeFilter, new UsagePeriod[3]));
        // Every resume reloads all three periods from currentDate, so reports recorded while the
        // fragment was paused show up.
        loadingFragment.startLoading();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregisters from the pager so paging callbacks stop reaching this fragment after its
        // view is gone.
        datePicker.removeListener(this);
    }
}

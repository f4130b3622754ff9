/*
 * Feeds values into a bar chart as a scrolling window. Before each new value, every entry shifts
 * one x slot to the left and a full set drops its oldest entry; the value then goes into the last
 * slot. Values are grouped into data sets, and a new set starts whenever the series colors differ
 * from those of the previous call. Every change rebuilds the BarData with the stored limit lines
 * and hands it to the chart. dataSets must be assigned before any add or update, because the
 * constructor leaves it null.
 */
package ch.dorlevan.nxdroid.fragments.plots.bar;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.Arrays;

public final class BarChartManager {

    public BarChart chart;
    ArrayList<IBarDataSet> dataSets;
    private BarSeriesConfig lastConfig;
    /**
     * Number of x slots, equal to the label count; new values are added at labelCount - 1.
     */
    private int labelCount;
    /**
     * Used by addValue in place of a null value.
     */
    private int defaultValue;
    private ArrayList<String> labels;

    /**
     * Re-applied to the left axis on every updateChart, so lines added to this list directly
     * appear after the next update.
     */
    public ArrayList<LimitLine> limitLines;

    /**
     * Chart-wide settings from the fragment's configuration, applied to the data that every
     * updateChart builds anew.
     */
    boolean highlightEnabled = true;
    boolean drawValues = false;

    BarChartManager(final BarChart chart, final int defaultValue, final ArrayList<String> labels) {

        this.chart = chart;
        this.defaultValue = defaultValue;
        this.limitLines = new ArrayList<>();

        this.labels = labels;

        // The caller's own list gets the extra empty label: ["a"] becomes ["a", ""] with
        // labelCount 2, and an empty list becomes [""] with labelCount 1.
        if (labels.size() < 2) {
            this.labels.add("");
        }
        this.labelCount = labels.size();
    }

    public void addValues(float[] values, BarSeriesConfig config) {
        trimEntries();
        IBarDataSet set = getOrCreateDataSet(config);
        set.addEntry(new BarEntry(values, labelCount - 1));
        updateChart();
    }

    public void addValue(Float value, BarSeriesConfig config) {
        trimEntries();
        IBarDataSet set = getOrCreateDataSet(config);
        set.addEntry(new BarEntry(value != null ? value : defaultValue, labelCount - 1));
        updateChart();
    }

    public void addLimitLine2(float value, int color)
    {
        LimitLine ll = new LimitLine(value);
        ll.setLineWidth(1f);
        // Dashes are 10 long with gaps of 20, starting at phase 0.
        ll.enableDashedLine(10f, 20f, 0f);
        ll.setLineColor(color);
        ll.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);
        // The line is kept in the list rather than added to the axis directly, because updateChart
        // clears and re-adds every limit line.
        this.limitLines.add(ll);
        updateChart();
    }

    private void trimEntries() {
        for (int dataSetIndex = dataSets.size() - 1; dataSetIndex >= 0; dataSetIndex--) {
            IBarDataSet dataSet = dataSets.get(dataSetIndex);
            // With labelCount 5, a set holding x 0..4 loses its first entry, the rest shift to
            // 0..3, and the caller then fills x 4. Sets with fewer entries are shifted too, so
            // older sets keep scrolling alongside the current one.
            if (dataSet.getEntryCount() >= labelCount) {
                dataSet.removeFirst();
            }
            // Shift all x-indexes one step to the left.
            for (int i = 0; i < dataSet.getEntryCount(); i++) {
                Entry entry = dataSet.getEntryForIndex(i);
                if (entry != null) {
                    entry.setXIndex(entry.getXIndex() - 1);
                }
            }
        }

    }

    private IBarDataSet getOrCreateDataSet(BarSeriesConfig config) {
        if (dataSets.size() <= 0) {
            ArrayList<BarEntry> entries = new ArrayList<>();
            if (config.colors != null) {
                float[] values = new float[config.colors.length];
                Arrays.fill(values, 0f);
                // A new set starts with an all-zero stacked bar at x 0, with one segment per
                // color.
                entries.add(new BarEntry(values, 0));
            }
            BarDataSet ds = createDataSet(entries, config);
            dataSets.add(ds);
        } else if (lastConfig == null || !lastConfig.equals(config)) {
            ArrayList<BarEntry> entries = new ArrayList<>();
            if (config.colors != null) {
                float[] values = new float[config.colors.length];
                Arrays.fill(values, 0f);
                entries.add(new BarEntry(values, 0));
            }
            BarDataSet ds = createDataSet(entries, config);
            dataSets.add(ds);
        }
        lastConfig = config;
        return dataSets.get(dataSets.size() - 1);
    }

    private static BarDataSet createDataSet(ArrayList<BarEntry> entries, BarSeriesConfig config) {
        BarDataSet result = new BarDataSet(entries, config.label);
        if (config.colors != null) {
            result.setColors(config.colors);
        }
        if (config.highlightColor != null) {
            result.setHighLightColor(config.highlightColor);
        }
        if (config.stackLabels != null) {
            result.setStackLabels(config.stackLabels);
        }
        result.setDrawValues(false);
        result.setAxisDependency(YAxis.AxisDependency.LEFT);
        return result;
    }

    /**
     * Gives the chart its first data: the labels and the (still empty) data sets, so that the
     * chart data can be configured before any value is added.
     */
    public void initChart() {
        updateChart();
    }

    public void updateChart() {
        BarData data = new BarData(labels, dataSets);
        data.setHighlightEnabled(highlightEnabled);
        data.setDrawValues(drawValues);
        // Clearing first stops repeated updates from adding the same limit line twice.
        chart.getAxisLeft().removeAllLimitLines();
        for (LimitLine ll : this.limitLines) {
            chart.getAxisLeft().addLimitLine(ll);
        }
        chart.setData(data);
        chart.invalidate();
        chart.notifyDataSetChanged();
    }

}

/*
 * Keeps a line chart as a scrolling window of labelCount x slots. Before each new value, every
 * entry moves one slot left, and a set drops its first entry when the set is full or that entry
 * sits at x 0 or below; the value is then placed in the last slot. A new data set starts whenever
 * the series config changes or after refresh, and empty sets are discarded. Each change rebuilds
 * the LineData from the labels and sets and hands it to the chart. dataSets must be assigned
 * before use, because the constructor leaves it null.
 */
package ch.dorlevan.nxdroid.fragments.plots.line;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;

public final class LineChartManager {

    private LineChart chart;
    ArrayList<ILineDataSet> dataSets;
    private LineSeriesConfig lastConfig;
    private int labelCount;
    /**
     * Plotted in place of a null value; the fragment passes minValue - 1.
     */
    private int defaultValue;
    private Float lastValue;
    private ArrayList<String> labels;

    // Use this flag to force creating a new dataset ingoring lastConfig
    private boolean dirty = false;

    /**
     * Chart-wide settings from the fragment's configuration, applied to the data that every
     * notifyChart builds anew.
     */
    boolean highlightEnabled = true;
    boolean drawValues = false;

    /* package */ LineChartManager(final LineChart chart, final int defaultValue, final ArrayList<String> labels) {
        this.chart = chart;
        this.defaultValue = defaultValue;
        this.lastValue = Float.valueOf(defaultValue);

        // Only lists with more than two labels get an extra empty label, and it is appended to a
        // copy of the caller's list. For example, ["a","b","c"] becomes four labels and labelCount becomes 4.
        this.labels = new ArrayList<String>(labels);
        if (labels.size() > 2) {
            this.labels.add("");
        }
        this.labelCount = this.labels.size();
    }

    /**
     * Order matters. Empty sets are dropped, then everything shifts left, and only then is the
     * target set chosen, so a newly created set is not shifted before its first value.
     */
    public void addValue(Float value, LineSeriesConfig config) {
        removeEmptySets();
        trimEntries();
        ILineDataSet set = getOrCreateDataSet(config);
        if (value == null) {
            value = Float.valueOf(defaultValue);
        }
        lastValue = value;
        set.addEntry(new Entry(lastValue, labelCount - 1));
        notifyChart();
    }

    public void refresh() {
        removeEmptySets();
        trimEntries();
        notifyChart();
        // dirty is set after the redraw so the next addValue opens a new data set even with the
        // same config, which leaves the line unjoined across the skipped slot.
        dirty = true;
    }

    private void trimEntries() {
        for (int dataSetIndex = dataSets.size() - 1; dataSetIndex >= 0; dataSetIndex--) {
            ILineDataSet dataSet = dataSets.get(dataSetIndex);
            // Example with labelCount 4: a full set at x 0..3 drops x 0 and shifts to 0..2 for the
            // new value at 3. An older set at x 0,1 also drops x 0, so its last point moves to 0.
            // Only one entry per set is removed on each call.
            if (dataSet.getEntryCount() >= labelCount
                    || (dataSet.getEntryCount() > 0 && dataSet.getEntryForIndex(0) != null
                    && dataSet.getEntryForIndex(0).getXIndex() <= 0)) {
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

    private void removeEmptySets() {
        for (int i = dataSets.size() - 1; i >= 0; i--) {
            if (dataSets.get(i).getEntryCount() <= 0) {
                dataSets.remove(i);
            }
        }
    }

    private ILineDataSet getOrCreateDataSet(LineSeriesConfig config) {
        if (dataSets.size() <= 0) {
            LineDataSet ds = createDataSet(new ArrayList<Entry>(), config);
            dataSets.add(ds);
            // Both branches clear dirty, so one refresh causes at most one extra set.
            dirty = false;
        } else if (lastConfig == null || !lastConfig.equals(config) || dirty == true) {
            LineDataSet ds = createDataSet(new ArrayList<Entry>(), config);
            dataSets.add(ds);
            dirty = false;
        }
        lastConfig = config;
        return dataSets.get(dataSets.size() - 1);
    }

    private static LineDataSet createDataSet(ArrayList<Entry> entries, LineSeriesConfig config) {
        LineDataSet result = new LineDataSet(entries, config.label);
        if (config.color != null) {
            result.setColor(config.color);
        }
        if (config.lineWidth != null) {
            result.setLineWidth(config.lineWidth);
        }
        if (config.highlightColor != null) {
            result.setHighLightColor(config.highlightColor);
        }
        if (config.fillAlpha != null) {
            result.setFillAlpha(config.fillAlpha);
        }
        // Cubic intensity, fill color and circle settings apply only when their drawing flag is
        // on.
        result.setDrawCubic(config.drawCubic);
        if (config.drawCubic) {
            if (config.cubicIntensity != null) {
                result.setCubicIntensity(config.cubicIntensity);
            }
        }
        result.setDrawFilled(config.drawFilled);
        if (config.drawFilled) {
            if (config.fillColor != null) {
                result.setFillColor(config.fillColor);
            }
        }
        result.setDrawCircles(config.drawCircles);
        if (config.drawCircles) {
            if (config.circleColor != null) {
                result.setCircleColor(config.circleColor);
            }
            if (config.circleSize != null) {
                result.setCircleSize(config.circleSize);
            }
        }
        result.setDrawValues(false);
        result.setAxisDependency(YAxis.AxisDependency.LEFT);
        return result;
    }

    void notifyChart() {
        LineData data = new LineData(labels, dataSets);
        data.setHighlightEnabled(highlightEnabled);
        data.setDrawValues(drawValues);
        chart.setData(data);
        chart.invalidate();
        chart.notifyDataSetChanged();
    }

}

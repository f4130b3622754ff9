// Stand-in for the chart library com.github.mikephil.charting (not served): keeps the data it is given and draws it plainly.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The x labels and the data sets of a chart (the lists given, not copies).
 */
public abstract class ChartData<D extends IDataSet<? extends Entry>> {

    private final List<String> xVals;
    private final List<D> dataSets;
    private boolean highlightEnabled = true;

    public ChartData(List<String> xVals, List<D> dataSets) {
        this.xVals = xVals != null ? xVals : new ArrayList<String>();
        this.dataSets = dataSets != null ? dataSets : new ArrayList<D>();
    }

    public List<String> getXVals() {
        return xVals;
    }

    public int getXValCount() {
        return xVals.size();
    }

    public List<D> getDataSets() {
        return dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public D getDataSetByIndex(int index) {
        return index < 0 || index >= dataSets.size() ? null : dataSets.get(index);
    }

    /** Number of entries over all data sets. */
    public int getEntryCount() {
        int count = 0;
        for (D set : dataSets) {
            count += set.getEntryCount();
        }
        return count;
    }

    /** Smallest entry value over all data sets, 0 when there are none. */
    public float getYMin() {
        float min = Float.NaN;
        for (D set : dataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                float v = set.getEntryForIndex(i).getVal();
                min = Float.isNaN(min) ? v : Math.min(min, v);
            }
        }
        return Float.isNaN(min) ? 0f : min;
    }

    /** Largest entry value over all data sets, 0 when there are none. */
    public float getYMax() {
        float max = Float.NaN;
        for (D set : dataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                float v = set.getEntryForIndex(i).getVal();
                max = Float.isNaN(max) ? v : Math.max(max, v);
            }
        }
        return Float.isNaN(max) ? 0f : max;
    }

    /** The entry of the highlighted data set at the highlighted x index, or null. */
    public Entry getEntryForHighlight(Highlight h) {
        D set = getDataSetByIndex(h.getDataSetIndex());
        if (set == null) {
            return null;
        }
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (e.getXIndex() == h.getXIndex()) {
                return e;
            }
        }
        return null;
    }

    /** Sets value drawing on every data set. */
    public void setDrawValues(boolean enabled) {
        for (D set : dataSets) {
            set.setDrawValues(enabled);
        }
    }

    public void setHighlightEnabled(boolean enabled) {
        this.highlightEnabled = enabled;
    }

    public boolean isHighlightEnabled() {
        return highlightEnabled;
    }
}

// Stand-in for the chart library com.github.mikephil.charting (not served): keeps the data it is given and draws it plainly.
package com.github.mikephil.charting.data;

/**
 * A bar value; a stacked bar keeps its segment values and its value is their sum.
 */
public class BarEntry extends Entry {

    private final float[] vals;

    public BarEntry(float[] vals, int xIndex) {
        super(sum(vals), xIndex);
        this.vals = vals;
    }

    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
        this.vals = null;
    }

    /** The segment values of a stacked bar, or null for a single bar. */
    public float[] getVals() {
        return vals;
    }

    private static float sum(float[] vals) {
        float sum = 0f;
        if (vals != null) {
            for (float v : vals) {
                sum += v;
            }
        }
        return sum;
    }
}

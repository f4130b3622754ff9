// Stand-in for the chart library com.github.mikephil.charting (not served): keeps the data it is given and draws it plainly.
package com.github.mikephil.charting.data;

/**
 * A high/low/open/close value; its plain value is the middle of high and low.
 */
public class CandleEntry extends Entry {

    private final float high;

    public CandleEntry(int xIndex, float high, float low, float open, float close) {
        super((high + low) / 2f, xIndex);
        this.high = high;
    }

    public float getHigh() {
        return high;
    }
}

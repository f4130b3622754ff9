// Stand-in for the chart library com.github.mikephil.charting (not served): keeps the data it is given and draws it plainly.
package com.github.mikephil.charting.highlight;

/**
 * A selected value: x index, data set index and, for stacked bars, the segment (-1 for none).
 */
public class Highlight {

    private final int xIndex;
    private final int dataSetIndex;
    private final int stackIndex;

    public Highlight(int xIndex, int dataSetIndex) {
        this(xIndex, dataSetIndex, -1);
    }

    public Highlight(int xIndex, int dataSetIndex, int stackIndex) {
        this.xIndex = xIndex;
        this.dataSetIndex = dataSetIndex;
        this.stackIndex = stackIndex;
    }

    public int getXIndex() {
        return xIndex;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }

    public int getStackIndex() {
        return stackIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Highlight)) {
            return false;
        }
        Highlight h = (Highlight) o;
        return h.xIndex == xIndex && h.dataSetIndex == dataSetIndex && h.stackIndex == stackIndex;
    }

    @Override
    public int hashCode() {
        return (xIndex * 31 + dataSetIndex) * 31 + stackIndex;
    }

    @Override
    public String toString() {
        return "Highlight, xIndex: " + xIndex + ", dataSetIndex: " + dataSetIndex + ", stackIndex: " + stackIndex;
    }
}

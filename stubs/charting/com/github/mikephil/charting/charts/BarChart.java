// Stand-in for the chart library com.github.mikephil.charting (not served): keeps the data it is given and draws it plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * Bars per x slot, the data sets side by side; stacked entries are drawn segment on segment in
 * the set's colours.
 */
public class BarChart extends Chart<BarData> {

    private static final float GROUP_SHARE = 0.8f;

    private boolean drawBarShadow;
    private boolean fitBars;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** When on, each bar's whole column is shaded behind it. */
    public void setDrawBarShadow(boolean enabled) {
        this.drawBarShadow = enabled;
        invalidate();
    }

    /** When on, the bars of a slot fill its whole width, with no gap to the next slot. */
    public void setFitBars(boolean enabled) {
        this.fitBars = enabled;
        invalidate();
    }

    private float groupShare() {
        return fitBars ? 1f : GROUP_SHARE;
    }

    private float barWidth() {
        return slotWidth() * groupShare() / Math.max(1, data.getDataSetCount());
    }

    private float barLeft(int xIndex, int dataSetIndex) {
        return xCenter(xIndex) - slotWidth() * groupShare() / 2f + dataSetIndex * barWidth();
    }

    private void bar(Canvas c, float left, float from, float to) {
        float a = yPos(from);
        float b = yPos(to);
        c.drawRect(left, Math.min(a, b), left + barWidth(), Math.max(a, b), renderPaint);
    }

    @Override
    protected void drawData(Canvas c) {
        renderPaint.setStyle(Paint.Style.FILL);
        float base = baseline();
        for (int d = 0; d < data.getDataSetCount(); d++) {
            IBarDataSet set = data.getDataSetByIndex(d);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                if (!shown(e)) {
                    continue;
                }
                float left = barLeft(e.getXIndex(), d);
                if (drawBarShadow) {
                    renderPaint.setColor(Color.rgb(215, 215, 215));
                    c.drawRect(left, content.top, left + barWidth(), content.bottom, renderPaint);
                }
                float[] vals = e.getVals();
                if (vals == null) {
                    renderPaint.setColor(set.getColor(0));
                    bar(c, left, base, e.getVal());
                } else {
                    float bottom = base;
                    for (int k = 0; k < vals.length; k++) {
                        renderPaint.setColor(set.getColor(k));
                        bar(c, left, bottom, bottom + vals[k]);
                        bottom += vals[k];
                    }
                }
                drawValueText(c, set, e.getVal(), left + barWidth() / 2f, yPos(e.getVal()));
            }
        }
    }

    @Override
    protected Highlight getHighlightByTouch(float x, float y) {
        int xIndex = xIndexAt(x);
        if (xIndex < 0 || data.getDataSetCount() == 0) {
            return null;
        }
        int d = (int) ((x - barLeft(xIndex, 0)) / barWidth());
        d = Math.max(0, Math.min(data.getDataSetCount() - 1, d));
        Entry e = entryAt(data.getDataSetByIndex(d), xIndex);
        if (e == null) {
            return null;
        }
        float[] vals = ((BarEntry) e).getVals();
        if (vals == null || vals.length == 0) {
            return new Highlight(xIndex, d);
        }
        float top = baseline();
        for (int k = 0; k < vals.length; k++) {
            top += vals[k];
            if (y >= yPos(top)) {
                return new Highlight(xIndex, d, k);
            }
        }
        return new Highlight(xIndex, d, vals.length - 1);
    }

    @Override
    protected float highlightX(Highlight h) {
        return barLeft(h.getXIndex(), h.getDataSetIndex()) + barWidth() / 2f;
    }

    @Override
    protected float highlightY(Highlight h, Entry e) {
        float[] vals = ((BarEntry) e).getVals();
        if (vals == null || h.getStackIndex() < 0 || h.getStackIndex() >= vals.length) {
            return yPos(e.getVal());
        }
        float top = baseline();
        for (int k = 0; k <= h.getStackIndex(); k++) {
            top += vals[k];
        }
        return yPos(top);
    }

    /** One item per stack segment for sets with stack labels, else one per labelled set. */
    @Override
    protected void collectLegend(List<Integer> colors, List<String> labels) {
        for (int d = 0; d < data.getDataSetCount(); d++) {
            IBarDataSet set = data.getDataSetByIndex(d);
            String[] stackLabels = set.getStackLabels();
            if (stackLabels != null) {
                for (int k = 0; k < stackLabels.length; k++) {
                    colors.add(set.getColor(k));
                    labels.add(stackLabels[k]);
                }
            } else if (set.getLabel() != null) {
                colors.add(set.getColor(0));
                labels.add(set.getLabel());
            }
        }
    }
}

// Stand-in for the chart library com.github.mikephil.charting (not served): keeps the data it is given and draws it plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * One line per data set through its entries in list order, optionally curved, filled below and
 * with a circle on each value.
 */
public class LineChart extends Chart<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawData(Canvas c) {
        for (int d = 0; d < data.getDataSetCount(); d++) {
            ILineDataSet set = data.getDataSetByIndex(d);
            Path path = new Path();
            float firstX = 0f;
            float lastX = 0f;
            float lastY = 0f;
            int count = 0;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (!shown(e)) {
                    continue;
                }
                float x = xCenter(e.getXIndex());
                float y = yPos(e.getVal());
                if (count == 0) {
                    path.moveTo(x, y);
                    firstX = x;
                } else if (set.isDrawCubicEnabled()) {
                    float dx = (x - lastX) * set.getCubicIntensity();
                    path.cubicTo(lastX + dx, lastY, x - dx, y, x, y);
                } else {
                    path.lineTo(x, y);
                }
                lastX = x;
                lastY = y;
                count++;
            }
            if (count == 0) {
                continue;
            }
            if (set.isDrawFilledEnabled() && count > 1) {
                Path fill = new Path(path);
                fill.lineTo(lastX, content.bottom);
                fill.lineTo(firstX, content.bottom);
                fill.close();
                renderPaint.setStyle(Paint.Style.FILL);
                renderPaint.setColor(set.getFillColor());
                renderPaint.setAlpha(set.getFillAlpha());
                c.drawPath(fill, renderPaint);
            }
            renderPaint.setStyle(Paint.Style.STROKE);
            renderPaint.setStrokeWidth(dp(set.getLineWidth()));
            renderPaint.setColor(set.getColor(0));
            c.drawPath(path, renderPaint);

            renderPaint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (!shown(e)) {
                    continue;
                }
                float x = xCenter(e.getXIndex());
                float y = yPos(e.getVal());
                if (set.isDrawCirclesEnabled()) {
                    renderPaint.setColor(set.getCircleColor());
                    c.drawCircle(x, y, dp(set.getCircleSize()) / 2f, renderPaint);
                }
                drawValueText(c, set, e.getVal(), x, y);
            }
        }
    }

    /** The entry in the touched slot whose point lies nearest to the touch height. */
    @Override
    protected Highlight getHighlightByTouch(float x, float y) {
        int xIndex = xIndexAt(x);
        if (xIndex < 0) {
            return null;
        }
        Highlight best = null;
        float bestDistance = Float.MAX_VALUE;
        for (int d = 0; d < data.getDataSetCount(); d++) {
            Entry e = entryAt(data.getDataSetByIndex(d), xIndex);
            if (e != null && Math.abs(yPos(e.getVal()) - y) < bestDistance) {
                bestDistance = Math.abs(yPos(e.getVal()) - y);
                best = new Highlight(xIndex, d);
            }
        }
        return best;
    }
}

package ch.dorlevan.nxdroid.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal bar made of coloured segments laid side by side from the left. Each segment's
 * width is a percentage of the view's width; segments past 100 % are cut off at the right edge.
 */
public class SegmentedBarView extends View {

    private static final class Segment {
        final float percent;
        final int color;

        Segment(float percent, int color) {
            this.percent = percent;
            this.color = color;
        }
    }

    private final List<Segment> segments = new ArrayList<Segment>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SegmentedBarView(Context context) {
        super(context);
    }

    public SegmentedBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SegmentedBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Adds a segment after the ones already added. Zero and negative widths draw nothing.
     */
    public void addSegment(float percent, int color) {
        segments.add(new Segment(percent, color));
        invalidate();
    }

    public void clearSegments() {
        segments.clear();
        invalidate();
    }

    public int getSegmentCount() {
        return segments.size();
    }

    public float getSegmentPercent(int index) {
        return segments.get(index).percent;
    }

    public int getSegmentColor(int index) {
        return segments.get(index).color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float left = getPaddingLeft();
        final float width = getWidth() - getPaddingLeft() - getPaddingRight();
        final float right = left + width;
        final float top = getPaddingTop();
        final float bottom = getHeight() - getPaddingBottom();

        float x = left;
        for (Segment segment : segments) {
            if (segment.percent <= 0f || x >= right) {
                continue;
            }
            float end = Math.min(right, x + width * segment.percent / 100f);
            paint.setColor(segment.color);
            canvas.drawRect(x, top, end, bottom, paint);
            x = end;
        }
    }
}

// Stand-in for the chart library com.github.mikephil.charting (not served): keeps the data it is given and draws it plainly.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A chart view over x slots (one per x label) and a value axis. It keeps the data and settings it
 * is given and draws grid, labels, limit lines, data, legend, description and marker plainly.
 * Touch: tap highlights, drag pans and pinch zooms along x.
 */
public abstract class Chart<T extends ChartData<?>> extends View {

    /** getPaint/setPaint index of the paint used for the no-data text. */
    public static final int PAINT_INFO = 7;
    private static final int Y_LABEL_STEPS = 5;

    protected T data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend legend = new Legend();
    private String description = "";
    private String noDataTextDescription;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom;
    private boolean drawGridBackground;
    private boolean drawBorders;
    private MarkerView markerView;
    private Highlight[] highlighted;
    private OnChartGestureListener gestureListener;
    private OnChartValueSelectedListener selectionListener;

    private Paint infoPaint;
    protected final Paint renderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Data area in px, recomputed on every draw. */
    protected final RectF content = new RectF();
    protected float phaseX = 1f;
    protected float phaseY = 1f;
    private float yMin;
    private float yMax = 1f;
    private int xCount = 1;
    private float zoom = 1f;
    private float panX;

    private GestureDetector gestures;
    private ScaleGestureDetector scaleGestures;
    private ChartGesture lastGesture = ChartGesture.NONE;
    private MotionEvent currentEvent;

    public Chart(Context context) {
        super(context);
        init();
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        infoPaint.setColor(Color.rgb(247, 189, 51));
        infoPaint.setTextSize(dp(12f));
    }

    // ---- data and settings ----

    public void setData(T data) {
        this.data = data;
        this.highlighted = null;
        invalidate();
    }

    public T getData() {
        return data;
    }

    /** Drops highlights that no longer point at an entry and redraws. */
    public void notifyDataSetChanged() {
        if (highlighted != null) {
            List<Highlight> kept = new ArrayList<>();
            for (Highlight h : highlighted) {
                if (data != null && data.getEntryForHighlight(h) != null) {
                    kept.add(h);
                }
            }
            highlighted = kept.isEmpty() ? null : kept.toArray(new Highlight[0]);
        }
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(String description) {
        this.description = description;
        invalidate();
    }

    public void setNoDataTextDescription(String text) {
        this.noDataTextDescription = text;
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        this.scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
        invalidate();
    }

    public void setDrawBorders(boolean enabled) {
        this.drawBorders = enabled;
        invalidate();
    }

    /** PAINT_INFO is the paint of the no-data text; other indexes give null. */
    public Paint getPaint(int which) {
        return which == PAINT_INFO ? infoPaint : null;
    }

    public void setPaint(Paint p, int which) {
        if (which == PAINT_INFO && p != null) {
            infoPaint = p;
            invalidate();
        }
    }

    public void setMarkerView(MarkerView v) {
        this.markerView = v;
    }

    public void setOnChartGestureListener(OnChartGestureListener l) {
        this.gestureListener = l;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        this.selectionListener = l;
    }

    /** Highlights the given values without notifying the listener; null or empty clears. */
    public void highlightValues(Highlight[] highs) {
        highlighted = highs == null || highs.length == 0 ? null : highs;
        invalidate();
    }

    public Highlight[] getHighlighted() {
        return highlighted;
    }

    // ---- animation ----

    public void animateX(int durationMillis) {
        animate(durationMillis, true, false);
    }

    public void animateY(int durationMillis) {
        animate(durationMillis, false, true);
    }

    public void animateXY(int durationMillisX, int durationMillisY) {
        animate(durationMillisX, true, false);
        animate(durationMillisY, false, true);
    }

    private void animate(int duration, final boolean x, final boolean y) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float phase = (Float) animation.getAnimatedValue();
                if (x) {
                    phaseX = phase;
                }
                if (y) {
                    phaseY = phase;
                }
                invalidate();
            }
        });
        animator.start();
    }

    // ---- geometry helpers for the subclasses ----

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** Width in px of one x slot. */
    protected float slotWidth() {
        return content.width() * zoom / xCount;
    }

    /** Centre in px of x slot i. */
    protected float xCenter(int xIndex) {
        return content.left + panX + (xIndex + 0.5f) * slotWidth();
    }

    /** Slot under a px position, or -1 outside the slots. */
    protected int xIndexAt(float x) {
        int i = (int) Math.floor((x - content.left - panX) / slotWidth());
        return i >= 0 && i < xCount ? i : -1;
    }

    /** Position in px of a value on the axis, without animation. */
    protected float axisY(float value) {
        return content.bottom - (value - yMin) / (yMax - yMin) * content.height();
    }

    /** Position in px of a data value, growing from the bottom while animating. */
    protected float yPos(float value) {
        return content.bottom - (content.bottom - axisY(value)) * phaseY;
    }

    /** The value where bars start: 0 clamped into the axis range. */
    protected float baseline() {
        return Math.max(yMin, Math.min(0f, yMax));
    }

    protected boolean shown(Entry e) {
        return e.getXIndex() < xCount * phaseX;
    }

    protected static Entry entryAt(IDataSet<? extends Entry> set, int xIndex) {
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (e.getXIndex() == xIndex) {
                return e;
            }
        }
        return null;
    }

    protected void drawValueText(Canvas c, IDataSet<? extends Entry> set, float value, float x, float y) {
        if (set.isDrawValuesEnabled()) {
            textPaint.setColor(Color.DKGRAY);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(dp(9f));
            c.drawText(formatY(axisLeft, value), x, y - dp(3f), textPaint);
        }
    }

    // ---- subclass parts ----

    protected abstract void drawData(Canvas c);

    /** The value under a touch point, or null. */
    protected abstract Highlight getHighlightByTouch(float x, float y);

    protected float highlightX(Highlight h) {
        return xCenter(h.getXIndex());
    }

    protected float highlightY(Highlight h, Entry e) {
        return yPos(e.getVal());
    }

    /** Legend items: one per labelled data set. */
    protected void collectLegend(List<Integer> colors, List<String> labels) {
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IDataSet<? extends Entry> set = data.getDataSetByIndex(i);
            if (set.getLabel() != null) {
                colors.add(set.getColor(0));
                labels.add(set.getLabel());
            }
        }
    }

    // ---- drawing ----

    private boolean isEmpty() {
        return data == null || data.getEntryCount() == 0;
    }

    private String formatY(YAxis axis, float value) {
        if (axis.getValueFormatter() != null) {
            return axis.getValueFormatter().getFormattedValue(value, axis);
        }
        return Utils.formatNumber(value, (yMax - yMin) / Y_LABEL_STEPS < 1f ? 1 : 0, true);
    }

    private float widestYLabel(YAxis axis) {
        textPaint.setTextSize(dp(axis.getTextSize()));
        textPaint.setTypeface(axis.getTypeface());
        float widest = 0f;
        for (int k = 0; k <= Y_LABEL_STEPS; k++) {
            widest = Math.max(widest, textPaint.measureText(formatY(axis, yMin + k * (yMax - yMin) / Y_LABEL_STEPS)));
        }
        return widest + dp(4f);
    }

    private void computeBounds() {
        float lo = data.getYMin();
        float hi = data.getYMax();
        if (axisLeft.isStartAtZeroEnabled()) {
            lo = Math.min(0f, lo);
            hi = Math.max(0f, hi);
        }
        if (!Float.isNaN(axisLeft.getAxisMinValue())) {
            lo = axisLeft.getAxisMinValue();
        }
        if (!Float.isNaN(axisLeft.getAxisMaxValue())) {
            hi = axisLeft.getAxisMaxValue();
        }
        if (!(hi > lo)) {
            hi = lo + 1f;
        }
        yMin = lo;
        yMax = hi;

        int n = data.getXValCount();
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IDataSet<? extends Entry> set = data.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                n = Math.max(n, set.getEntryForIndex(j).getXIndex() + 1);
            }
        }
        xCount = Math.max(n, 1);

        float left = getPaddingLeft() + dp(2f);
        float top = getPaddingTop() + dp(8f);
        float right = getWidth() - getPaddingRight() - dp(2f);
        float bottom = getHeight() - getPaddingBottom() - dp(2f);
        if (legend.isEnabled()) {
            List<String> labels = new ArrayList<>();
            collectLegend(new ArrayList<Integer>(), labels);
            bottom -= dp(legend.getTextSize()) * (2f + 1.5f * (legendLineStarts(labels).size() - 1));
        }
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
            bottom -= dp(xAxis.getTextSize()) * 1.6f;
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled()) {
            left += widestYLabel(axisLeft);
        }
        if (axisRight.isEnabled() && axisRight.isDrawLabelsEnabled()) {
            right -= widestYLabel(axisRight);
        }
        content.set(left, top, Math.max(left + 1f, right), Math.max(top + 1f, bottom));
        panX = Math.max(content.width() - content.width() * zoom, Math.min(0f, panX));
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (isEmpty()) {
            if (noDataTextDescription != null) {
                infoPaint.setTextAlign(Paint.Align.CENTER);
                c.drawText(noDataTextDescription, getWidth() / 2f, getHeight() / 2f, infoPaint);
            }
            return;
        }
        computeBounds();

        if (drawGridBackground) {
            renderPaint.setStyle(Paint.Style.FILL);
            renderPaint.setColor(Color.rgb(240, 240, 240));
            c.drawRect(content, renderPaint);
        }
        drawYAxis(c, axisLeft, content.left - dp(4f), Paint.Align.RIGHT);
        drawYAxis(c, axisRight, content.right + dp(4f), Paint.Align.LEFT);
        drawXAxis(c);
        drawLimitLines(c);

        c.save();
        c.clipRect(content);
        drawData(c);
        drawHighlightLines(c);
        c.restore();

        if (drawBorders) {
            renderPaint.setStyle(Paint.Style.STROKE);
            renderPaint.setStrokeWidth(dp(1f));
            renderPaint.setColor(Color.BLACK);
            c.drawRect(content, renderPaint);
        }
        drawLegend(c);
        if (description != null && description.length() > 0) {
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(dp(9f));
            textPaint.setTypeface(null);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            c.drawText(description, content.right - dp(2f), content.bottom - dp(2f), textPaint);
        }
        drawMarkers(c);
    }

    private void drawYAxis(Canvas c, YAxis axis, float labelX, Paint.Align align) {
        if (!axis.isEnabled()) {
            return;
        }
        renderPaint.setStyle(Paint.Style.STROKE);
        renderPaint.setStrokeWidth(dp(0.5f));
        renderPaint.setColor(Color.LTGRAY);
        textPaint.setTextSize(dp(axis.getTextSize()));
        textPaint.setColor(axis.getTextColor());
        textPaint.setTypeface(axis.getTypeface());
        textPaint.setTextAlign(align);
        for (int k = 0; k <= Y_LABEL_STEPS; k++) {
            float value = yMin + k * (yMax - yMin) / Y_LABEL_STEPS;
            float y = axisY(value);
            if (axis.isDrawGridLinesEnabled() && axis == axisLeft) {
                c.drawLine(content.left, y, content.right, y, renderPaint);
            }
            if (axis.isDrawLabelsEnabled()) {
                c.drawText(formatY(axis, value), labelX, y + textPaint.getTextSize() / 3f, textPaint);
            }
        }
    }

    private void drawXAxis(Canvas c) {
        if (!xAxis.isEnabled()) {
            return;
        }
        float slot = slotWidth();
        List<String> labels = data.getXVals();
        textPaint.setTextSize(dp(xAxis.getTextSize()));
        textPaint.setColor(xAxis.getTextColor());
        textPaint.setTypeface(xAxis.getTypeface());
        textPaint.setTextAlign(Paint.Align.CENTER);
        float widest = 0f;
        for (String label : labels) {
            widest = Math.max(widest, textPaint.measureText(label == null ? "" : label));
        }
        float room = widest + xAxis.getSpaceBetweenLabels() * textPaint.measureText("0");
        int step = Math.max(1, (int) Math.ceil(room / slot));
        renderPaint.setStyle(Paint.Style.STROKE);
        renderPaint.setStrokeWidth(dp(0.5f));
        renderPaint.setColor(Color.LTGRAY);
        for (int i = 0; i < xCount; i++) {
            float x = xCenter(i);
            if (x < content.left || x > content.right) {
                continue;
            }
            if (xAxis.isDrawGridLinesEnabled()) {
                c.drawLine(x, content.top, x, content.bottom, renderPaint);
            }
            if (xAxis.isDrawLabelsEnabled() && i % step == 0 && i < labels.size() && labels.get(i) != null) {
                c.drawText(labels.get(i), x, content.bottom + textPaint.getTextSize() * 1.2f, textPaint);
            }
        }
    }

    private void drawLimitLines(Canvas c) {
        renderPaint.setStyle(Paint.Style.STROKE);
        for (LimitLine line : axisLeft.getLimitLines()) {
            float y = axisY(line.getLimit());
            if (y < content.top || y > content.bottom) {
                continue;
            }
            renderPaint.setColor(line.getLineColor());
            renderPaint.setStrokeWidth(dp(line.getLineWidth()));
            renderPaint.setPathEffect(line.getDashPathEffect());
            c.drawLine(content.left, y, content.right, y, renderPaint);
        }
        renderPaint.setPathEffect(null);
    }

    private void drawHighlightLines(Canvas c) {
        if (highlighted == null) {
            return;
        }
        renderPaint.setStyle(Paint.Style.STROKE);
        renderPaint.setStrokeWidth(dp(1f));
        for (Highlight h : highlighted) {
            IDataSet<? extends Entry> set = data.getDataSetByIndex(h.getDataSetIndex());
            if (set == null || data.getEntryForHighlight(h) == null) {
                continue;
            }
            renderPaint.setColor(set.getHighLightColor());
            float x = highlightX(h);
            c.drawLine(x, content.top, x, content.bottom, renderPaint);
        }
    }

    private void drawMarkers(Canvas c) {
        if (highlighted == null || markerView == null) {
            return;
        }
        for (Highlight h : highlighted) {
            Entry e = data.getEntryForHighlight(h);
            if (e == null || !shown(e)) {
                continue;
            }
            float x = highlightX(h);
            float y = highlightY(h, e);
            markerView.refreshContent(e, h);
            markerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());
            c.save();
            c.translate(x + markerView.getXOffset(x), y + markerView.getYOffset(y));
            markerView.draw(c);
            c.restore();
        }
    }

    /**
     * Index of the first legend item of each line: all items in one line, or with word wrap as
     * many as fit in the chart's width per line.
     */
    private List<Integer> legendLineStarts(List<String> labels) {
        List<Integer> starts = new ArrayList<>();
        starts.add(0);
        if (!legend.isWordWrapEnabled()) {
            return starts;
        }
        float size = dp(legend.getTextSize());
        float form = size * 0.8f;
        float left = getPaddingLeft() + dp(4f);
        float right = getWidth() - getPaddingRight();
        float x = left;
        textPaint.setTextSize(size);
        textPaint.setTypeface(legend.getTypeface());
        for (int i = 0; i < labels.size(); i++) {
            float width = form + dp(4f) + textPaint.measureText(labels.get(i)) + dp(10f);
            if (x + width > right && x > left) {
                starts.add(i);
                x = left;
            }
            x += width;
        }
        return starts;
    }

    private void drawLegend(Canvas c) {
        if (!legend.isEnabled()) {
            return;
        }
        List<Integer> colors = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        collectLegend(colors, labels);
        List<Integer> starts = legendLineStarts(labels);
        float size = dp(legend.getTextSize());
        float form = size * 0.8f;
        float lineHeight = size * 1.5f;
        float x = getPaddingLeft() + dp(4f);
        float y = getHeight() - getPaddingBottom() - size * 0.7f - (starts.size() - 1) * lineHeight;
        int line = 0;
        textPaint.setTextSize(size);
        textPaint.setColor(legend.getTextColor());
        textPaint.setTypeface(legend.getTypeface());
        textPaint.setTextAlign(Paint.Align.LEFT);
        renderPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < labels.size(); i++) {
            if (line + 1 < starts.size() && i == starts.get(line + 1)) {
                line++;
                x = getPaddingLeft() + dp(4f);
                y += lineHeight;
            }
            renderPaint.setColor(colors.get(i));
            float top = y - size / 3f - form / 2f;
            switch (legend.getForm()) {
                case CIRCLE:
                    c.drawCircle(x + form / 2f, top + form / 2f, form / 2f, renderPaint);
                    break;
                case LINE:
                    renderPaint.setStrokeWidth(dp(2f));
                    c.drawLine(x, top + form / 2f, x + form, top + form / 2f, renderPaint);
                    break;
                default:
                    c.drawRect(x, top, x + form, top + form, renderPaint);
                    break;
            }
            x += form + dp(4f);
            c.drawText(labels.get(i), x, y, textPaint);
            x += textPaint.measureText(labels.get(i)) + dp(10f);
        }
    }

    // ---- touch ----

    private void select(Highlight h) {
        if (h == null || (highlighted != null && highlighted.length == 1 && h.equals(highlighted[0]))) {
            highlighted = null;
            if (selectionListener != null) {
                selectionListener.onNothingSelected();
            }
        } else {
            highlighted = new Highlight[] {h};
            if (selectionListener != null) {
                selectionListener.onValueSelected(data.getEntryForHighlight(h), h.getDataSetIndex(), h);
            }
        }
        invalidate();
    }

    private void zoomAt(float factor, float focusX) {
        float newZoom = Math.max(1f, Math.min(20f, zoom * factor));
        float rel = focusX - content.left - panX;
        panX = focusX - content.left - rel * newZoom / zoom;
        zoom = newZoom;
        panX = Math.max(content.width() - content.width() * zoom, Math.min(0f, panX));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || isEmpty()) {
            return super.onTouchEvent(event);
        }
        if (gestures == null) {
            Gestures g = new Gestures();
            gestures = new GestureDetector(getContext(), g);
            scaleGestures = new ScaleGestureDetector(getContext(), g);
        }
        currentEvent = event;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            lastGesture = ChartGesture.NONE;
            if (gestureListener != null) {
                gestureListener.onChartGestureStart(event, lastGesture);
            }
        }
        if (scaleEnabled) {
            scaleGestures.onTouchEvent(event);
        }
        gestures.onTouchEvent(event);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && gestureListener != null) {
            gestureListener.onChartGestureEnd(event, lastGesture);
        }
        return true;
    }

    private final class Gestures extends GestureDetector.SimpleOnGestureListener
            implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            lastGesture = ChartGesture.SINGLE_TAP;
            if (gestureListener != null) {
                gestureListener.onChartSingleTapped(e);
            }
            if (data.isHighlightEnabled()) {
                select(getHighlightByTouch(e.getX(), e.getY()));
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            lastGesture = ChartGesture.DOUBLE_TAP;
            if (gestureListener != null) {
                gestureListener.onChartDoubleTapped(e);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            lastGesture = ChartGesture.LONG_PRESS;
            if (gestureListener != null) {
                gestureListener.onChartLongPressed(e);
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            lastGesture = ChartGesture.FLING;
            if (gestureListener != null) {
                gestureListener.onChartFling(e1, e2, velocityX, velocityY);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!dragEnabled) {
                return false;
            }
            lastGesture = ChartGesture.DRAG;
            panX = Math.max(content.width() - content.width() * zoom, Math.min(0f, panX - distanceX));
            invalidate();
            if (gestureListener != null) {
                gestureListener.onChartTranslate(e2, -distanceX, -distanceY);
            }
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            lastGesture = ChartGesture.PINCH_ZOOM;
            zoomAt(factor, detector.getFocusX());
            if (gestureListener != null) {
                gestureListener.onChartScale(currentEvent, factor, pinchZoom ? factor : 1f);
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }
}

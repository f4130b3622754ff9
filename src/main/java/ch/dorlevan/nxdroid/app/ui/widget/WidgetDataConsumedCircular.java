/*
 * Draws a ring gauge for a whole-number percentage. The outer ring shows the consumed share in one
 * color and the rest in another. A thinner second ring shows the amount above 100%, up to 200%.
 * The percent text and a label are centered inside. The constructor reads colors, stroke widths,
 * text sizes, padding, start angle and the starting percent from styled attributes and converts
 * them to pixels; setPercent stores the value and its text and invalidates; onDraw turns the value
 * into arc sweeps; onMeasure forces a square; onSizeChanged shrinks both text paints until the
 * texts fit between the rings.
 */
package ch.dorlevan.nxdroid.app.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.styles.WidgetStyles;

import java.util.Locale;

public class WidgetDataConsumedCircular extends View {

    private final Paint consumedArcPaint;
    private final Paint consumedArcOneHundredPercentPaint;
    private final Paint percentPaint;
    private final Paint labelPaint;
    private final Paint remainingArcPaint;

    private final int normalArcColor;
    private final int fullArcColor;
    private final int oneHundredPercentArcColor;
    private final int remainingArcColor;
    private final int textColor;
    private final int fullTextColor;
    /**
     * Angle where every arc begins, in Canvas degrees, where 0 is three o'clock and angles grow
     * clockwise; the default -90 starts the arcs at twelve o'clock.
     */
    private final int startAngle;

    /**
     * Read from the attributes as a dp count and replaced by its pixel value in the constructor,
     * so after construction both stroke widths are in pixels.
     */
    private int arcStrokeWidth;
    private int arcStrokeWidthOneHundredPercent;
    private int padding;
    /**
     * Given in sp here and replaced by the pixel size in setPercentTextSize; labelTextSize works
     * the same way through setTextSize.
     */
    private int percentTextSize = 36;
    private int labelTextSize = 14;

    /**
     * Whole percent points, so 76 means 76%; it can exceed 100, and onDraw caps the extra ring at
     * 200.
     */
    private int percent = 76;
    private String percentText;
    private String label;

    /**
     * Decides whether exactly 100 already switches to the full colors; it is filled from a
     * primitive read, so it is never null.
     */
    private final Boolean completeAtHundred;

    public WidgetDataConsumedCircular(Context context) {
        this(context, null);
    }

    public WidgetDataConsumedCircular(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public WidgetDataConsumedCircular(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        consumedArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        consumedArcOneHundredPercentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        remainingArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        percentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Values missing from the XML and the theme fall back to the default style resource. The
        // TypedArray must stay open until the last read and be recycled afterwards.
        TypedArray a = context.obtainStyledAttributes(attrs, WidgetStyles.WidgetStyleable.WidgetDataConsumedCircular, defStyle, R.style.CustomDataConsumedCircularWidget);

        consumedArcPaint.setStyle(Paint.Style.STROKE);
        consumedArcOneHundredPercentPaint.setStyle(Paint.Style.STROKE);
        remainingArcPaint.setStyle(Paint.Style.STROKE);

        label = getResources().getString(R.string.widget_data_consumed_consumed_label);

        // A non-empty attribute string replaces the label loaded from resources; a null or empty
        // one keeps it.
        String label_text = a.getString(12);
        if (label_text != null && !label_text.isEmpty())
            label = label_text;

        percent = a.getInt(14, percent);
        completeAtHundred = a.getBoolean(13, true);

        normalArcColor = a.getColor(1, 0xFFAEEA00);
        fullArcColor = a.getColor(8, 0xFFF6554B);
        oneHundredPercentArcColor = a.getColor(9, 0xFFB71B1C);
        remainingArcColor = a.getColor(2, 0xFFE7E9E8);
        textColor = a.getColor(3, 0xFF3BAEA7);
        fullTextColor = a.getColor(4, 0xFFF6665D);

        // Both widths are plain ints treated as dp. For example, 16 at density 2.0 gives 32px,
        // truncated by the int cast.
        arcStrokeWidth = a.getInt(0, 16);
        arcStrokeWidthOneHundredPercent = a.getInt(11, 8);

        Resources r = getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, arcStrokeWidth, r.getDisplayMetrics());
        arcStrokeWidth = (int) px;
        float px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, arcStrokeWidthOneHundredPercent, r.getDisplayMetrics());
        arcStrokeWidthOneHundredPercent = (int) px2;

        labelTextSize = a.getInt(6,
                labelTextSize);
        percentTextSize = a.getInt(7,
                percentTextSize);

        padding = a.getInt(5,
                8);
        // Padding is converted from dp with the density; for example, the default 8 at density 1.5
        // gives 12px.
        padding = (int) (padding * r.getDisplayMetrics().density);

        startAngle = a.getInt(10, -90);

        a.recycle();

        // With centered alignment, the x passed to drawText is the horizontal middle of the ring
        // rather than the left edge of the text.
        percentPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        setPercentTextSize(percentTextSize);
        setTextSize(labelTextSize);
        // Passing the int field selects the private int overload, so the value is stored as-is and
        // not multiplied by 100. This must run in the constructor so percentText is non-null
        // before measuring and size changes read it.
        setPercent(percent);
    }

    /**
     * Takes sp and stores pixels, truncated. For example, 14 at scaledDensity 2.0 becomes 28px.
     * Passing the already converted field back in would scale it a second time.
     */
    private void setTextSize(int textSize) {
        Resources r = getResources();
        labelTextSize = (int) (r.getDisplayMetrics().scaledDensity * textSize);
        labelPaint.setTextSize(labelTextSize);
        invalidate();
    }

    private void setPercentTextSize(int textSize) {
        Resources r = getResources();
        percentTextSize = (int) (r.getDisplayMetrics().scaledDensity * textSize);
        percentPaint.setTextSize(percentTextSize);
        invalidate();
    }

    /**
     * Takes a fraction and rounds it to whole points by adding 0.5 before truncating: 0.768 gives
     * 77.3, stored as 77, and 1.25 gives 125.
     */
    public void setPercent(float percent) {
        setPercent((int) (percent * 100 + 0.5F));
    }

    private void setPercent(int percent) {
        this.percent = percent;
        // Locale.US keeps ASCII digits whatever the device locale; "%%" emits a literal percent
        // sign, so 76 becomes "76%".
        this.percentText = String.format(Locale.US, "%d%%", this.percent);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Resources r = getResources();
        float percentDecimal = percent / 100f;
        // Holds the part above 100%, clamped to 0..1: 80 gives 0, 150 gives 0.5, and 250 gives 1.
        float percentDecimalOverHundred = 0;
        if (percentDecimal < 1)
            percentDecimalOverHundred = 0f;
        else if (percentDecimal > 2)
            percentDecimalOverHundred = 1;
        else percentDecimalOverHundred = percentDecimal - 1f;

        boolean isOverHundredPercent = false;
        // At exactly 100, completeAtHundred true selects the full colors, while false keeps the
        // normal colors until the value passes 100.
        if (completeAtHundred)
            isOverHundredPercent = percentDecimal >= 1;
        else isOverHundredPercent = percentDecimal > 1;

        // True for any value above 100; for example, 101 gives 0.01, which is greater than 0.
        boolean isOverTwoHundredPercent = percentDecimalOverHundred > 0;

        float density = r.getDisplayMetrics().density;
        float top = getPaddingTop();
        float left = getPaddingLeft();
        float right = getPaddingRight();
        // Top and bottom padding are added together so that height is the content height.
        float bottom = top + getPaddingBottom();
        float height = getHeight() - bottom;
        float width = getWidth() - (left + right);

        float middleX = left + width * .5f;
        float middleY = top + height * .5f;

        consumedArcPaint.setColor(isOverHundredPercent ? fullArcColor : normalArcColor);
        consumedArcOneHundredPercentPaint.setColor(oneHundredPercentArcColor);
        remainingArcPaint.setColor(remainingArcColor);

        consumedArcOneHundredPercentPaint.setStrokeWidth(arcStrokeWidthOneHundredPercent);
        consumedArcPaint.setStrokeWidth(arcStrokeWidth);
        remainingArcPaint.setStrokeWidth(arcStrokeWidth);

        percentPaint.setColor(isOverHundredPercent ? fullTextColor : textColor);
        labelPaint.setColor(isOverHundredPercent ? fullTextColor : textColor);

        // Each stroke is centered on its radius. With width 200, a 32px outer stroke and a 16px
        // inner stroke, this ring gets radius 68 and covers 52..84. The second ring gets radius 91
        // and covers 83..99, so the over-100 ring lies just outside this one.
        float outterRadius = (width * .5f) - (arcStrokeWidthOneHundredPercent + arcStrokeWidth * .5f);
        float innerRadius = (width * .5f) - (arcStrokeWidthOneHundredPercent * .5f) - 1;

        // The sweep grows past 360 above 100%, and Canvas then draws the full circle.
        if (percentDecimal > 0)
            drawArc(canvas, middleX, middleY, outterRadius, startAngle, 0f, 360 * percentDecimal, consumedArcPaint);

        // At 76 the consumed arc covers 0..273.6 degrees and this arc covers the remaining 86.4;
        // at 100 or more it is skipped.
        if (percentDecimal < 1)
            drawArc(canvas, middleX, middleY, outterRadius, startAngle, 360 * percentDecimal, 360f, remainingArcPaint);

        // At 150 this sweeps 180 degrees; at 200 and above it closes the full ring.
        if (isOverTwoHundredPercent)
            drawArc(canvas, middleX, middleY, innerRadius, startAngle, 0f, 360 * percentDecimalOverHundred, consumedArcOneHundredPercentPaint);


        float baseLine_percentPaint = percentPaint.getTextSize();
        // The percent baseline sits on the vertical center and the label baseline one label text
        // size below it, so the two lines stack around the middle.
        float baseLine_labelPaint = labelPaint.getTextSize();

        canvas.drawText(percentText, middleX, middleY, percentPaint);
        canvas.drawText(label, middleX, middleY + baseLine_labelPaint, labelPaint);
    }

    /**
     * Builds the bounding square from the center and radius. Both sweep bounds are offsets from
     * startAngle, and a zero-length sweep draws nothing.
     */
    private static void drawArc(Canvas canvas, float centerX, float centerY, float radius, float startAngle, float sweepAngleStart, float sweepAngleEnd, Paint paint) {

        float left = centerX - radius;
        float top = centerY - radius;
        float right = centerX + radius;
        float bottom = centerY + radius;

        float sweepAngle = sweepAngleEnd - sweepAngleStart;

        if (sweepAngle != 0) {
            final RectF rectF = new RectF();
            rectF.set(left, top, right, bottom);
            canvas.drawArc(rectF, startAngle + sweepAngleStart, sweepAngle, false, paint);
        }
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        // Below 100, the width of "100%" is used so that short texts such as "5%" do not shrink
        // the suggested size. Padding and both strokes are added on each side.
        String textWidth = percentText;
        if (percent < 100)
            textWidth = "100%";
        return (int) (percentPaint.measureText(textWidth) + (padding * 2) + (arcStrokeWidth * 2) + (arcStrokeWidthOneHundredPercent * 2));
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        // The same value is returned for height, since the gauge is drawn square.
        return getSuggestedMinimumWidth();
    }

    /**
     * Each axis is sized on its own: AT_MOST takes the smaller of the suggested size plus padding
     * and the given size, EXACTLY takes the given size, and UNSPECIFIED takes the suggested size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalSuggestedMin = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        int horizontalSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int horizontalSpecSuggestedSize = Math.min(horizontalSuggestedMin, horizontalSpecSize);
        int horizontalSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int outputWidth = 0;
        switch (horizontalSpecMode) {
            case MeasureSpec.AT_MOST:
                outputWidth = Math.min(horizontalSuggestedMin, horizontalSpecSize);
                break;
            case MeasureSpec.EXACTLY:
                outputWidth = horizontalSpecSize;
                break;
            case MeasureSpec.UNSPECIFIED:
                outputWidth = horizontalSuggestedMin;
                break;
            default:
                outputWidth = horizontalSpecSuggestedSize;
                break;
        }

        int verticalSuggestedMin = getPaddingBottom() + getPaddingTop() + getSuggestedMinimumHeight();
        int verticalSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int verticalSpecSuggestedSize = Math.min(verticalSuggestedMin, verticalSpecSize);
        int verticalSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int outputHeight = 0;
        switch (verticalSpecMode) {
            case MeasureSpec.AT_MOST:
                outputHeight = Math.min(verticalSuggestedMin, verticalSpecSize);
                break;
            case MeasureSpec.EXACTLY:
                outputHeight = verticalSpecSize;
                break;
            case MeasureSpec.UNSPECIFIED:
                outputHeight = verticalSuggestedMin;
                break;
            default:
                outputHeight = verticalSpecSuggestedSize;
                break;
        }

        // The smaller side wins. For example, width EXACTLY 300 and height AT_MOST 500 with a
        // suggested 120 give 300 and 120, so the view measures 120 x 120.
        int finalSize = Math.min(outputWidth, outputHeight);
        setMeasuredDimension(finalSize, finalSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        float leftRightPadding = getPaddingLeft() + getPaddingRight();

        float width = getWidth() - leftRightPadding;

        // shrink the texts until they fit inside the arcs
        int percentTextSizeCorrected = percentTextSize;
        // Only the current percentText is measured, so the fit holds for the text set when the
        // size changed.
        int percentTextWidth = (int) percentPaint.measureText(percentText);
        // The space left between the rings: with width 200, padding 12 and strokes of 32 and 16,
        // that is 200 - 2 * 60 = 80px.
        float maxPercentTextWidth = width - ((padding + arcStrokeWidth + arcStrokeWidthOneHundredPercent) * 2);
        // Steps down one pixel at a time from the configured pixel size and stops at 0, so the
        // size never goes negative.
        while (percentTextWidth > maxPercentTextWidth && percentTextSizeCorrected > 0) {
            percentPaint.setTextSize(--percentTextSizeCorrected);
            percentTextWidth = (int) percentPaint.measureText(percentText);
        }

        int labelTextSizeCorrected = labelTextSize;
        int labelTextWidth = (int) labelPaint.measureText(label);
        float maxLabelTextWidth = width - ((padding + arcStrokeWidth + arcStrokeWidthOneHundredPercent) * 2);
        while (labelTextWidth > maxLabelTextWidth && labelTextSizeCorrected > 0) {
            labelPaint.setTextSize(--labelTextSizeCorrected);
            labelTextWidth = (int) labelPaint.measureText(label);
        }
    }
}

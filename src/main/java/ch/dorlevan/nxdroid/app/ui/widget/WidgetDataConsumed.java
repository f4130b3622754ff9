/*
 * Draws a data-usage meter with three rows. The top row holds a percentage label, the used/total
 * info in inline mode, and a remaining-data label. The middle row is a bar split into two colours
 * at the consumed ratio. The bottom row is a boxed remaining-days label with a triangular pointer
 * under the day marker, plus an estimated end-of-period volume. The constructor seeds colours,
 * sizes and starting usage from styled attributes, and setUsage stores new values, derives the
 * consumed and expected ratios and can animate the percentage. onDraw calls refresh before each
 * frame; refresh recomputes the estimate, restores unshrunk sizes, rebuilds texts and shrinks
 * paints to fit, and measuring reads the same paints and texts.
 */
package ch.dorlevan.nxdroid.app.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

import bo.com.viva.velocimetro.R;
import ch.dorlevan.nxdroid.styles.WidgetStyles;
import ch.dorlevan.nxdroid.app.ui.common.ByteFormatter;

/**
 * Registers itself on each animator that setUsage creates. An update changes animatedRatio and
 * percentText, and onDraw reads them the next time it runs.
 */
public class WidgetDataConsumed extends View implements ValueAnimator.AnimatorUpdateListener {

	private final Paint barBackgroundPaint = new Paint();
	private final Paint barFillPaint = new Paint();
	private final Paint markerPaint = new Paint();
	private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint percentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint remainingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint estimatedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint daysPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Path pointerPath = new Path();

	/**
	 * Default ARGB colours, replaced by styled attribute values in the constructor when those are
	 * present.
	 */
	private int barBackgroundColor = 0xffaeea00;
	private int barFillColor = 0xffe7e9e8;
	private int barFillOverColor = 0xfff54337;
	private int markerColor = 0xff3bafa4;
	private int markerOverColor = 0xffb71b1c;
	private int pointerColor = 0xff3bafa4;
	private int pointerOverColor = 0xfff6554b;
	private int daysTextColor = 0xffffffff;
	private int percentTextColor = 0xff3bafa4;
	private int infoTextColor = 0xff999999;
	private int percentWarnColor = 0xffffb200;
	private int warnColor = 0xfff6665d;
	private int remainingTextColor = 0xff4d4d4d;

	/**
	 * After setPercentTextSize, percentTextSize holds pixels while percentTextSizeSp keeps the sp
	 * value. This lets refresh restore the full size after fitTextSizes has decremented it.
	 */
	private int percentTextSize = 36;
	private int percentTextSizeSp = percentTextSize;
	/**
	 * All three start equal in setTextSize; fitTextSizes may only lower each of them.
	 */
	private int infoTextSize;
	private int daysTextSize;
	private int estimatedTextSize;

	/**
	 * These are read as dp-like integers and multiplied by density in the constructor.
	 * fullBarHeight keeps the unshrunk bar height that refresh restores after fitTextSizes lowers
	 * barHeight.
	 */
	private int spacing = 8;
	private int barHeight = 24;
	private int fullBarHeight = barHeight;
	private int pointerSize = 8;
	private int pointerPadding = 8;
	private int textSizeSp = 14;

	private int displayMode = Type.INLINE;

	private float totalVolume = 0 * ByteFormatter.GIGA_UNIT;
	private float consumedVolume = 0 * ByteFormatter.GIGA_UNIT;
	private float expectedVolume = 0 * ByteFormatter.GIGA_UNIT;
	/**
	 * Evaluated once at field initialisation from a zero total, so it is 0 until setUsage assigns
	 * a threshold.
	 */
	private float warnThreshold = totalVolume * 0.75f;
	private int totalDays = 0;
	private int remainingDays = 0;
	private float consumedRatio = 0;
	private float expectedRatio = 0;
	private float estimatedVolume = 0;

	private String percentText;
	private String infoText;
	private String remainingText;
	private String daysText;
	private String estimatedText;

	/**
	 * A 0-to-0 placeholder, so the first setUsage can call isRunning before any real animation
	 * exists. animatedRatio is the current animated value, and lastRatio is where the next
	 * animation starts.
	 */
	private ValueAnimator animator = ValueAnimator.ofFloat(0, 0);
	private boolean animating = false;
	private float animatedRatio = 0;
	private float lastRatio = 0;

	public WidgetDataConsumed(Context context) {
		this(context, null);
	}

	public WidgetDataConsumed(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WidgetDataConsumed(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Load attributes
		final TypedArray nxAttrs = context.obtainStyledAttributes(attrs, WidgetStyles.WidgetStyleable.WidgetDataConsumed, defStyle, R.style.CustomDataConsumedWidget);

		// Paint styles
		barBackgroundPaint.setStyle(Paint.Style.FILL);
		barFillPaint.setStyle(Paint.Style.FILL);
		markerPaint.setStyle(Paint.Style.STROKE);
		pointerPaint.setStyle(Paint.Style.FILL);

		// An attribute value of 0 selects INLINE; any other value selects OVERLAY.
		displayMode = 0 == nxAttrs.getInt(8, 0) ? Type.INLINE : Type.OVERLAY;

		float density = getResources().getDisplayMetrics().density;

		barBackgroundColor = nxAttrs.getColor(1, barBackgroundColor);
		barFillColor = nxAttrs.getColor(2, barFillColor);
		barFillOverColor = nxAttrs.getColor(9, barFillOverColor);
		markerColor = nxAttrs.getColor(10, markerColor);
		markerOverColor = nxAttrs.getColor(11, markerOverColor);
		pointerColor = nxAttrs.getColor(12, pointerColor);
		pointerOverColor = nxAttrs.getColor(13, pointerOverColor);
		daysTextColor = nxAttrs.getColor(14, daysTextColor);
		percentTextColor = nxAttrs.getColor(3, percentTextColor);
		percentWarnColor = nxAttrs.getColor(16, percentWarnColor);
		infoTextColor = nxAttrs.getColor(15, infoTextColor);
		warnColor = nxAttrs.getColor(4, warnColor);
		remainingTextColor = nxAttrs.getColor(17, remainingTextColor);
		totalVolume = nxAttrs.getFloat(20, totalVolume);
		consumedVolume = nxAttrs.getFloat(21, consumedVolume);
		expectedVolume = nxAttrs.getFloat(22, expectedVolume);
		totalDays = nxAttrs.getInt(23, totalDays);
		remainingDays = nxAttrs.getInt(24, remainingDays);

		percentTextSizeSp = nxAttrs.getInt(7, percentTextSizeSp);
		textSizeSp = nxAttrs.getInt(6, textSizeSp);

		// The cast truncates; spacing 8 at density 2.0 becomes 16 px.
		spacing = (int) (nxAttrs.getInt(5, spacing) * density);
		// Both heights take the same pixel value here, so refresh's reset has a full height to
		// return to.
		barHeight = fullBarHeight = (int) (nxAttrs.getInt(0, barHeight) * density);
		pointerSize = (int) (nxAttrs.getInt(18, pointerSize) * density);
		pointerPadding = (int) (nxAttrs.getInt(19, pointerPadding) * density);
		// The marker is a 1-dp line in inline mode and a 2-dp outlined rectangle in overlay mode.
		markerPaint.setStrokeWidth((displayMode == Type.INLINE ? 1 : 2) * density);

		animating = nxAttrs.getBoolean(25, animating);

		// Every attribute has been read at this point; the TypedArray must not be touched after
		// recycling.
		nxAttrs.recycle();

		// Prepare text align
		percentPaint.setTextAlign(Paint.Align.LEFT);
		infoPaint.setTextAlign(Paint.Align.LEFT);
		remainingPaint.setTextAlign(Paint.Align.RIGHT);
		daysPaint.setTextAlign(Paint.Align.CENTER);
		estimatedPaint.setTextAlign(Paint.Align.RIGHT);

		// Apply initial sizes, mode and texts
		setPercentTextSize(percentTextSizeSp);
		setTextSize(textSizeSp);
		setType(displayMode);
		updateTexts();
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		// Values run between lastRatio and consumedRatio, so they are fractions such as 0.42, not
		// percentages.
		animatedRatio = (Float) animation.getAnimatedValue();

		percentText = String.format(Locale.US, "%d%%", Math.round(animatedRatio));
	}

	/**
	 * Overlay centres the percentage because onDraw places it at the midpoint of a bar segment. In
	 * overlay the remaining text's alignment is chosen per frame in onDraw.
	 */
	public void setType(int p_displayMode) {
		displayMode = p_displayMode;

		if (displayMode == Type.OVERLAY) {
			percentPaint.setTextAlign(Paint.Align.CENTER);
		} else {
			percentPaint.setTextAlign(Paint.Align.LEFT);
			remainingPaint.setTextAlign(Paint.Align.RIGHT);
		}

		invalidate();
	}

	/**
	 * Forces inline mode and passes an expected volume of 0, so expectedRatio becomes 0.
	 */
	public final void setUsage(float totalVolume, float consumedVolume, int totalDays, int remainingDays, float warnVolume) {
		setType(Type.INLINE);
		setUsage(totalVolume, consumedVolume, 0, totalDays, remainingDays, warnVolume);
	}

	public final void setUsage(float p_totalVolume, float p_consumedVolume, float p_expectedVolume, int p_totalDays, int p_remainingDays, float p_warnThreshold) {
		consumedVolume = p_consumedVolume;
		totalVolume = p_totalVolume;
		totalDays = p_totalDays;
		remainingDays = p_remainingDays;
		expectedVolume = p_expectedVolume;
		warnThreshold = p_warnThreshold;

		// The divisor falls back to 1 when the total is zero or negative. For example, 3 of 10
		// gives 0.3, and 12 of 10 gives 1.2, which later counts as over the maximum.
		consumedRatio = (float) consumedVolume / (totalVolume > 0 ? totalVolume : 1);
		expectedRatio = (float) expectedVolume / (totalVolume > 0 ? totalVolume : 1);

		// A call made mid-animation cancels the running animation and starts the new one from the
		// current animated value. lastRatio moves to the target immediately, so the
		// next animation starts from this one's end value.
		if (animating) {
			if (animator.isRunning()) {
				animator.cancel();
				lastRatio = animatedRatio;
			}
			animator = ValueAnimator.ofFloat(lastRatio, consumedRatio);
			animator.setDuration(1000);
			animator.addUpdateListener(this);
			animator.start();
			lastRatio = consumedRatio;
		}

		// Texts and sizes change with the new values, so the view both redraws and re-measures.
		refresh();
		invalidate();
		requestLayout();
	}

	/**
	 * Compares consumed percent with the elapsed share of the period, both truncated to whole
	 * numbers. With 30 days total and 10 remaining, the marker is (int) 66.67 = 66; consuming 0.7
	 * gives 70 > 66, which counts as over budget.
	 */
	public final boolean isOverBudget() {
		int currentPercent = (int) (100 * consumedRatio);
		int currentMarker = (int) (100 * (1 - ((float) remainingDays / totalDays)));
		return currentPercent > currentMarker;
	}

	private void setTextSize(int textSizeSp) {
		// scaledDensity applies the user's font scale; 14 sp at 2.0 gives 28 px.
		final int textSizePx = (int) (textSizeSp * getResources().getDisplayMetrics().scaledDensity);

		// remainingPaint receives the same size but has no field of its own.
		infoTextSize = daysTextSize = estimatedTextSize = textSizePx;

		infoPaint.setTextSize(textSizePx);
		remainingPaint.setTextSize(textSizePx);
		daysPaint.setTextSize(textSizePx);
		estimatedPaint.setTextSize(textSizePx);
		invalidate();
	}

	private void setPercentTextSize(int percentTextSizeSp) {
		final int textSizePx = (int) (percentTextSizeSp * getResources().getDisplayMetrics().scaledDensity);

		percentTextSize = textSizePx;

		percentPaint.setTextSize(textSizePx);
		invalidate();
	}

	/**
	 * fitTextSizes can only shrink sizes. Resetting to the sp sizes first lets text grow back when
	 * the view has gained room.
	 */
	private void refresh() {
		float elapsedDays = totalDays - remainingDays;
		// The estimate projects consumption per elapsed day over the whole period. With 30 days
		// total, 20 remaining and 2 GB consumed, it is 2 / 10 × 30 = 6 GB; zero or negative
		// elapsed days divide by 1.
		estimatedVolume = consumedVolume / (elapsedDays > 0 ? elapsedDays : 1) * totalDays;

		// Reset text sizes from sp to px
		setTextSize(textSizeSp);
		setPercentTextSize(percentTextSizeSp);
		barHeight = fullBarHeight;
		updateTexts();
		fitTextSizes();
	}

	private void updateTexts() {
		final Resources resources = getResources();
		// Overlay mode reports the expected ratio in the content description and the percentage,
		// instead of the consumed ratio.
		float ratio = displayMode == Type.OVERLAY ? expectedRatio : consumedRatio;
		final String contentDescription = String.format(Locale.US, "%d%%", Math.round(100 * ratio));
		percentText = String.format(Locale.US, "%d%%", Math.round(100 * (animating ? animatedRatio : ratio)));
		infoText = resources.getString(R.string.widget_data_consumed_info, ByteFormatter.formatSize(consumedVolume),
						ByteFormatter.formatSize(totalVolume));
		// The absolute difference keeps the amount positive once usage passes the total. For
		// example, 12 consumed of 10 gives 2, shown with the exceeded string.
		float remainingSize = Math.abs(totalVolume - consumedVolume);
		float originalRemaining = ByteFormatter.parseSize(remainingSize);
		String remaining = ByteFormatter.formatSize(remainingSize);
		if (consumedRatio > 1) {
			remainingText = resources.getString(R.string.widget_data_consumed_exceeded, remaining);
		} else {
			// Picks the singular plural form only when the parsed remaining amount equals exactly
			// 1.
			int quantity = originalRemaining == 1 ? 1 : 2;
			remainingText = String.format(resources.getQuantityString(R.plurals.widget_data_consumed_remain_data, quantity), remaining);
		}
		// remainingDays serves both as the plural quantity and as the formatted number.
		daysText = String.format(resources.getQuantityString(R.plurals.widget_data_consumed_remain_days, remainingDays), remainingDays);
		estimatedText = resources.getString(R.string.widget_data_consumed_estimated, ByteFormatter.formatSize(estimatedVolume));

		// Joins all five texts with semicolons so accessibility services read the whole state.
		setContentDescription(String.format("%s;%s;%s;%s;%s", contentDescription, infoText, remainingText, daysText, estimatedText));
	}

	/**
	 * Changes the paints only and leaves the size fields alone, unlike setTextSize.
	 */
	private void setFixedTextSize(int textSizePx) {
		infoPaint.setTextSize(textSizePx);
		remainingPaint.setTextSize(textSizePx);
		daysPaint.setTextSize(textSizePx);
		estimatedPaint.setTextSize(textSizePx);
	}

	private void setFixedPercentTextSize(int percentTextSizePx) {
		percentPaint.setTextSize(percentTextSizePx);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Let's refresh some stuff
		refresh();

		// Some global stuff
		float density = getResources().getDisplayMetrics().density;
		// Shadows the field so the bar and colours follow the animated value while an animation is
		// running.
		float consumedRatio = animating ? animatedRatio : this.consumedRatio;
		float expectedRatio = this.expectedRatio;
		// The fraction of the period already elapsed; 30 total with 10 remaining gives 0.667.
		float expectedMarker = 1 - ((float) remainingDays / totalDays);
		float rectHeight = barHeight;

		// Frame and size
		float top = getPaddingTop();
		float left = getPaddingLeft();
		float right = getPaddingRight();
		float width = getWidth();
		float frameWidth = width - left - right;

		// State (over budget, warning)
		final boolean overBudget = this.isOverBudget();
		// overMax compares usage with the quota, while overBudget compares it with elapsed time.
		final boolean overMax = consumedRatio > 1;
		final boolean normal = !overBudget;
		final boolean warning = consumedVolume > warnThreshold;

		// Colors
		barBackgroundPaint.setColor(barBackgroundColor);
		barFillPaint.setColor(overMax ? barFillOverColor : barFillColor);
		markerPaint.setColor(overMax ? markerOverColor : markerColor);
		pointerPaint.setColor(overBudget ? pointerOverColor : pointerColor);
		// Priority runs from warnColor when over the maximum, to the warn colour for inline usage
		// above the threshold, to the normal colour.
		percentPaint.setColor(overMax ? warnColor : displayMode == Type.INLINE && warning ? percentWarnColor : percentTextColor);
		infoPaint.setColor(infoTextColor);
		remainingPaint.setColor(overMax ? warnColor : remainingTextColor);
		estimatedPaint.setColor(overBudget ? warnColor : infoTextColor);
		daysPaint.setColor(daysTextColor);

		// Detect the start for the percentage text
		float startX = 0;
		float expectedStart = 0;
		float expectedEnd = 0;
		// In overlay mode the percentage is centred over the span between the consumed end, capped
		// at 1, and the expected-to-consumed width. With expected 0.4 and consumed 0.6, the span
		// is 0.2 and the start 0.6, so startX = 0.4 × frameWidth.
		if (displayMode == Type.OVERLAY) {
			// Translate fill over limit rect
			expectedStart = expectedRatio;
			expectedEnd = consumedRatio;

			if (expectedEnd > 1) {
				expectedEnd = 1;
			}

			expectedEnd = (expectedEnd - expectedStart);

			if (expectedEnd > 1) {
				expectedEnd = 1;
			}

			if (consumedRatio > 1) {
				expectedStart = 1;
			} else {
				expectedStart = consumedRatio;
			}

			if (expectedEnd < 0) {
				expectedEnd = 0;
			}

			startX = (expectedStart + expectedEnd) * (frameWidth) / 2;

			float textWidth = percentPaint.measureText(percentText);
			// Clamps the centred text inside the frame. A startX of 10 with text 60 wide moves to
			// 30.
			if (startX - (textWidth / 2) < 0) {
				startX += ((textWidth / 2) - startX);
			}

			if (startX + (textWidth / 2) > frameWidth) {
				startX -= (startX + (textWidth / 2) - frameWidth);
			}
		}

		// Draw percentage
		float text1X;
		// The baseline sits one percentage text size below the top padding.
		float text1Y = top + percentTextSize;
		text1X = startX + left;
		canvas.drawText(percentText, text1X, text1Y, percentPaint);
		float text1Width = percentPaint.measureText(percentText);

		if (displayMode == Type.INLINE) {
			// Inline info text follows the percentage after one spacing.
			text1X += spacing + text1Width;

			// Draw used bytes info
			canvas.drawText(infoText, text1X, text1Y, infoPaint);
		}

		// Overlay only. text1X is the centre of centred text, so half its width gives the right
		// edge. If that edge plus spacing reaches the right-aligned remaining text, the remaining
		// text moves to the left edge.
		boolean right3 = (displayMode == Type.OVERLAY) && (((text1X + 0.5f * text1Width + spacing) >= (frameWidth)
						- remainingPaint.measureText(remainingText)));
		float text3X;
		if (right3) {
			text3X = left;
			remainingPaint.setTextAlign(Paint.Align.LEFT);
		} else {
			text3X = width - right;
			remainingPaint.setTextAlign(Paint.Align.RIGHT);
		}

		// Draw remaining text
		canvas.drawText(remainingText, text3X, text1Y, remainingPaint);

		// Draw data consumed rectangles
		float filledTop = text1Y + spacing;
		// The split uses the ratio up to 1 and 1/ratio above it. A ratio of 1.25 splits at 0.8 of
		// the width, with background paint left of the split and fill paint right of it.
		canvas.drawRect(left, filledTop, left + frameWidth * (consumedRatio > 1 ? 1 / consumedRatio : consumedRatio), filledTop + rectHeight,
						barBackgroundPaint);
		canvas.drawRect(left + frameWidth * (consumedRatio > 1 ? 1 / consumedRatio : consumedRatio), filledTop, left + frameWidth, filledTop + rectHeight,
						barFillPaint);

		if (displayMode == Type.INLINE) {
			// Draw marker
			if (normal) {
				float xmrkrs = getResources().getDisplayMetrics().density;
				//@formatter:off
				canvas.drawLine(left + frameWidth * expectedMarker,
								filledTop + 2 * xmrkrs,
								left + frameWidth * expectedMarker,
								filledTop + rectHeight - 2 * xmrkrs,
								markerPaint);
				//@formatter:on
			}
		} else if (displayMode == Type.OVERLAY) {
			// Outlines the expected-to-consumed span with the stroke marker paint.
			if (expectedRatio > 0) {
				canvas.drawRect(left + frameWidth * expectedEnd, filledTop, left + frameWidth * expectedStart, filledTop
								+ rectHeight, markerPaint);
			}
		}

		// Draw bottom text
		float maxDescrWidth = Math.max(daysTextSize, estimatedTextSize);
		float markerX = left + (frameWidth * expectedMarker);
		// The bottom-row baseline sits below the bar by half a spacing, the pointer, the box
		// padding and the text height.
		float markerY = (filledTop + rectHeight + spacing * 0.5f + pointerSize + pointerPadding) + maxDescrWidth;

		// Draw marker for days
		final float daysWidth = daysPaint.measureText(daysText);
		float estimatedX;
		float maxEnd;
		float compareStart;
		// When the marker is in the left half, the days box is kept in the left half and the
		// estimate is right-aligned at the right edge; otherwise the two sides swap so they do not
		// overlap.
		if (expectedMarker <= 0.5f) {
			maxEnd = left + (0.5f * frameWidth);
			compareStart = left;
			estimatedPaint.setTextAlign(Paint.Align.RIGHT);
			estimatedX = width - right;
		} else {
			maxEnd = left + frameWidth;
			compareStart = left + (0.5f * frameWidth);
			estimatedPaint.setTextAlign(Paint.Align.LEFT);
			estimatedX = left;
		}

		// The box wraps the days text with pointerPadding on every side.
		final float daysMarkerRectStartX = (markerX - (daysWidth * 0.5f)) - pointerPadding;
		final float daysMarkerRectStartY = markerY - (pointerPadding + daysTextSize);
		final float daysMarkerRectEndX = (markerX + (daysWidth * 0.5f)) + pointerPadding;
		final float daysMarkerRectEndY = markerY + pointerPadding;

		float textStart = daysMarkerRectStartX;
		float textMarkerX = markerX;
		float textEnd = daysMarkerRectEndX;

		// Shifts box and text together into the allowed band, with the start edge checked first. A
		// box starting at -12 with compareStart 0 moves right by 12.
		if (daysMarkerRectStartX < compareStart) {
			float deltaStart = compareStart - daysMarkerRectStartX;
			textMarkerX += deltaStart;
			textStart += deltaStart;
			textEnd += deltaStart;
		} else if (daysMarkerRectEndX > maxEnd) {
			float deltaEnd = daysMarkerRectEndX - maxEnd;
			textMarkerX -= deltaEnd;
			textStart -= deltaEnd;
			textEnd -= deltaEnd;
		}

		// The pointer is clamped separately, so its half-width pointerSize stays in the band even
		// when the box moved differently.
		float pointerMarkerX = markerX;
		if (pointerMarkerX - pointerSize < compareStart) {
			float deltaStart = compareStart - (pointerMarkerX - pointerSize);
			pointerMarkerX += deltaStart;
		} else if (pointerMarkerX + pointerSize > maxEnd) {
			float deltaEnd = (pointerMarkerX + pointerSize) - maxEnd;
			pointerMarkerX -= deltaEnd;
		}

		//@formatter:off
		canvas.drawRect(textStart,
						daysMarkerRectStartY,
						textEnd,
						daysMarkerRectEndY,
						pointerPaint);
		//@formatter:on

		canvas.drawText(daysText, textMarkerX, markerY, daysPaint);

		// The path is reused, so it is reset each frame. The triangle is built around the origin
		// with its apex pointerSize up and a base 2 × pointerSize wide, then offset onto the box
		// top.
		pointerPath.reset();
		pointerPath.moveTo(0, -pointerSize);
		pointerPath.lineTo(pointerSize, 0);
		pointerPath.lineTo(-pointerSize, 0);
		pointerPath.close();
		pointerPath.offset(pointerMarkerX, daysMarkerRectStartY);

		canvas.drawPath(pointerPath, pointerPaint);

		// Draw estimated
		//@formatter:off
		canvas.drawText(estimatedText,
						estimatedX,
						markerY,
						estimatedPaint);
												
		//@formatter:on
	}

	@Override
	protected int getSuggestedMinimumWidth() {
		// Inline mode takes the wider of the top and bottom rows, while overlay mode takes the
		// bottom row.
		float biggerWidth = 0;

		final int first = (int) (percentPaint.measureText(percentText) + spacing + infoPaint.measureText(infoText) + spacing + remainingPaint
						.measureText(remainingText));

		// The bottom row is the padded days box, one spacing, and the estimate text.
		final int second = (int) ((pointerPadding * 2) + daysPaint.measureText(daysText) + spacing + estimatedPaint.measureText(estimatedText));

		if (displayMode == Type.INLINE) {
			biggerWidth = Math.max(first, second);
		} else {
			biggerWidth = second;
		}

		return (int) biggerWidth;
	}

	@Override
	protected int getSuggestedMinimumHeight() {
		float minHeight = 0;

		// Sums the top text, spacing and bar, then half spacing, pointer, double box padding and
		// bottom text, then a final spacing. With 36, 8, 24, 8, 8 and 14 px this gives 36 + 32 +
		// 42 + 8 = 118.
		minHeight += percentTextSize;
		minHeight += spacing + barHeight;
		minHeight += spacing * 0.5f + pointerSize + (pointerPadding * 2) + Math.max(daysTextSize, estimatedTextSize);
		minHeight += spacing;

		return (int) minHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingVertical = getPaddingBottom() + getPaddingTop();
		int minHeight = getSuggestedMinimumHeight() + paddingVertical;
		// Height is at least the minimum plus vertical padding; width is taken as offered.
		int adjustedHeight = Math.max(minHeight, MeasureSpec.getSize(heightMeasureSpec));

		// In edit mode the height takes the smaller of needed and offered instead.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), isInEditMode() ? Math.min(minHeight, MeasureSpec.getSize(heightMeasureSpec))
						: adjustedHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Sizes can be fitted only once a real width and height exist.
		fitTextSizes();
	}

	private void fitTextSizes() {
		final float w = getPaddingLeft() + getPaddingRight();
		final float h = getPaddingTop() + getPaddingBottom();
		final float maxAvailHeight = getHeight() - h;
		final float maxAvailWidth = getWidth() - w;
		// Skipped while the view has no inner area, for example before the first layout.
		if ((maxAvailHeight > 0) && (maxAvailWidth > 0)) {
			// Fit estimated text
			int internalEstimatedTextSize = estimatedTextSize;
			int etw = (int) estimatedPaint.measureText(estimatedText);
			// Shrinks 1 px per step until the text plus spacing fits half the width, because it
			// shares the bottom row with the days box.
			while (((etw + spacing) > maxAvailWidth * 0.5f) && (internalEstimatedTextSize > 0)) {
				estimatedPaint.setTextSize(--internalEstimatedTextSize);
				etw = (int) estimatedPaint.measureText(estimatedText);
			}
			if (internalEstimatedTextSize < estimatedTextSize) {
				estimatedTextSize = internalEstimatedTextSize;
			}

			// Fit days text
			int daysTextSize = this.daysTextSize;
			int dtw = (int) daysPaint.measureText(daysText);
			while ((dtw > (maxAvailWidth * 0.5f)) && (daysTextSize > 0)) {
				daysPaint.setTextSize(--daysTextSize);
				dtw = (int) daysPaint.measureText(daysText);
			}
			if (daysTextSize < this.daysTextSize) {
				this.daysTextSize = daysTextSize;
			}

			// Fit text
			int maxTextSize = infoTextSize;
			int tw = 0;
			if (displayMode == Type.INLINE) {
				tw = (int) (percentPaint.measureText(percentText) + spacing + infoPaint.measureText(infoText) + spacing + remainingPaint
								.measureText(remainingText));
			} else {
				tw = (int) (percentPaint.measureText(percentText) + spacing + remainingPaint.measureText(remainingText));
			}

			while ((tw > maxAvailWidth) && (maxTextSize > 0)) {
				infoPaint.setTextSize(--maxTextSize);
				remainingPaint.setTextSize(maxTextSize);

				if (displayMode == Type.INLINE) {
					tw = (int) (percentPaint.measureText(percentText) + spacing + infoPaint.measureText(infoText) + spacing + remainingPaint
									.measureText(remainingText));
				} else {
					tw = (int) (percentPaint.measureText(percentText) + spacing + remainingPaint.measureText(remainingText));
				}
			}
			if (maxTextSize < infoTextSize) {
				infoTextSize = maxTextSize;
			}

			// Fitting percentage text
			int oldPercentTextSize = percentTextSize;
			// Decrements the percentage size and the bar height, with the bar stopping at 8 px,
			// until the suggested minimum height fits. An unchanged size is written back, so the
			// paint keeps its refresh value.
			int th = getSuggestedMinimumHeight();
			while ((th > maxAvailHeight) && (percentTextSize > 0)) {
				--percentTextSize;
				if (barHeight > 8) {
					--barHeight;
				}
				th = getSuggestedMinimumHeight();
			}
			if (oldPercentTextSize > percentTextSize) {
				setFixedPercentTextSize(percentTextSize);
			} else {
				percentTextSize = oldPercentTextSize;
			}
		}
	}

	// Display modes of the widget
	public static final class Type {
		/**
		 * The display modes are constants held in a holder class with a protected constructor.
		 */
		public static final int INLINE = 0x01;
		public static final int OVERLAY = 0x02;
		private static final int[] VALUES = {INLINE, OVERLAY};

		protected Type() {
		}
	}
}

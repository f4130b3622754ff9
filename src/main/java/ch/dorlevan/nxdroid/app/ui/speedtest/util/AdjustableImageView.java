/*
 * An ImageView that, when adjust-view-bounds is on and exactly one dimension is fixed, sizes the
 * other dimension from the drawable's intrinsic aspect ratio. That can scale the image beyond its
 * intrinsic size. setAdjustViewBounds records the flag in a field that onMeasure reads.
 * hasDelayingParent decides whether the computed size may exceed the size the parent offered.
 */
package ch.dorlevan.nxdroid.app.ui.speedtest.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AdjustableImageView extends ImageView {
	/**
	 * Mirrors the value passed to setAdjustViewBounds. It has no initializer, so a value set
	 * through the overridden setter while the superclass constructor runs is not overwritten once
	 * that constructor returns.
	 */
	boolean adjustBounds;

	public AdjustableImageView(Context context) {
		super(context);
	}

	public AdjustableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdjustableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdjustViewBounds(boolean adjustBounds) {
		this.adjustBounds = adjustBounds;
		super.setAdjustViewBounds(adjustBounds);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Do all the special handling of adjustViewBounds ourselves
		Drawable d = getDrawable();
		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else if (adjustBounds) {
			int w = d.getIntrinsicWidth();
			int h = d.getIntrinsicHeight();

			int boundedHeight = MeasureSpec.getSize(heightMeasureSpec);
			int boundedWidth = MeasureSpec.getSize(widthMeasureSpec);
			// Each branch below applies only when one mode is EXACTLY and the other is not. With
			// both or neither exact, the platform measurement is used.
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);

			// Set the new bounds if we are restrained by a dimension
			if (heightMode == MeasureSpec.EXACTLY
					&& widthMode != MeasureSpec.EXACTLY) {
				// match the new height and scale the width
				int newWidth = w * boundedHeight / h;
				// Worked case: a 200x100 drawable with an exact height of 300 gives newWidth
				// 200*300/100 = 600. Inside a delaying parent the view measures 600x300; otherwise
				// the width is clipped to the offered width.
				if (hasDelayingParent()) {
					setMeasuredDimension(newWidth, boundedHeight);
				} else {
					setMeasuredDimension(Math.min(newWidth, boundedWidth), Math.min(boundedHeight, boundedHeight));
				}
			} else if (widthMode == MeasureSpec.EXACTLY
					&& heightMode != MeasureSpec.EXACTLY) {
				// match the new width and scale the height
				int newHeight = h * boundedWidth / w;
				if (hasDelayingParent()) {
					setMeasuredDimension(boundedWidth, newHeight);
				} else {
					setMeasuredDimension(Math.min(boundedWidth, boundedWidth), Math.min(newHeight, boundedHeight));
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// For normal behavior
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Walks up the view hierarchy and returns true as soon as any ancestor ViewGroup asks to delay
	 * its children's pressed state, as scrolling containers do. Reaching a parent that is not a
	 * ViewGroup, or the root, returns false.
	 */
	private boolean hasDelayingParent() {
		ViewParent parent = getParent();
		while (parent != null && parent instanceof ViewGroup) {
			if (((ViewGroup) parent).shouldDelayChildPressedState()) {
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}
}

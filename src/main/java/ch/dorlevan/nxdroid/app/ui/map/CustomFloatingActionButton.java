/*
 * Reads the fabSize attribute once at construction. On older platforms it uses that size after
 * each size change to compare the measured view with the nominal button size, and it shrinks the
 * margins by the difference.
 */
package ch.dorlevan.nxdroid.app.ui.map;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.ViewGroup;

import bo.com.viva.velocimetro.R;

/**
 * FloatingActionButton that, before Lollipop, takes the space around the button out of its margins.
 */
public class CustomFloatingActionButton extends FloatingActionButton {


    /**
     * Value of fabSize: 1 selects the mini dimension, while 0 or any other value selects the
     * normal one.
     */
    private int size;

    public CustomFloatingActionButton(Context context) {
        this(context, null);
    }

    public CustomFloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray attributes = context.obtainStyledAttributes(attrs,
                android.support.design.R.styleable.FloatingActionButton, defStyleAttr,
                R.style.Widget_Design_FloatingActionButton);


        //noinspection ResourceType
        size = attributes.getInt(android.support.design.R.styleable.FloatingActionButton_fabSize, 0); // default is SIZE_NORMAL

        attributes.recycle();


    }


    private int getSizeDimension() {
        int dimension;

        switch (size) {
            case 1: // SIZE_MINI
                dimension = getResources().getDimensionPixelSize(R.dimen.design_fab_size_mini);
                break;
            case 0: // SIZE_NORMAL
            default:
                dimension = getResources().getDimensionPixelSize(R.dimen.design_fab_size_normal);
                break;
        }
        return dimension;
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Half the extra space goes to each side: with a 56 px nominal size and a 70 px
            // measured height, the top and bottom margins each drop by 7 px, so the visible button
            // keeps its intended position.
            int shadowSizeDiff = (h - getSizeDimension()) / 2;
            int shadowSizeDiffHorizontal = (w - getSizeDimension()) / 2;

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
            params.leftMargin -= shadowSizeDiffHorizontal;
            params.rightMargin -= shadowSizeDiffHorizontal;
            params.topMargin -= shadowSizeDiff;
            params.bottomMargin -= shadowSizeDiff;
            // Reassigning the params requests a new layout with the reduced margins; the
            // adjustment applies to whatever margins are current at each size change.
            setLayoutParams(params);
        }

    }
}

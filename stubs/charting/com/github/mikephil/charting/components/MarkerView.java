// Stand-in for the chart library com.github.mikephil.charting (not served): keeps the data it is given and draws it plainly.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * A view drawn by the chart over a highlighted value. The chart calls refreshContent, measures
 * and lays the view out, then draws it at the value's position plus the offsets.
 */
public abstract class MarkerView extends RelativeLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    public abstract void refreshContent(Entry e, Highlight highlight);

    /** Horizontal offset in px from the value's position to the marker's left edge. */
    public abstract int getXOffset(float xpos);

    /** Vertical offset in px from the value's position to the marker's top edge. */
    public abstract int getYOffset(float ypos);
}

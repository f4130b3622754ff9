// Stand-in for the chart library com.github.mikephil.charting (not served): keeps the data it is given and draws it plainly.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

/**
 * A labelled, coloured list of entries.
 */
public interface IDataSet<T extends Entry> {

    int getEntryCount();

    /** The entry at the given position in the list (not the x index). */
    T getEntryForIndex(int index);

    void addEntry(T e);

    /** Removes the first entry; false when the set is empty. */
    boolean removeFirst();

    String getLabel();

    /** The colour at the given position, cycling through the set's colours. */
    int getColor(int index);

    int getHighLightColor();

    void setDrawValues(boolean enabled);

    boolean isDrawValuesEnabled();

    YAxis.AxisDependency getAxisDependency();
}

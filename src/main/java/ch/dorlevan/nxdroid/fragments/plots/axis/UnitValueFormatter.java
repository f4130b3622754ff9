package ch.dorlevan.nxdroid.fragments.plots.axis;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;

/**
 * Y-axis labels for a plain value in the given number format followed by a unit, for example
 * "12.5 ms". A null unit is left out.
 */
public final class UnitValueFormatter implements YAxisValueFormatter {

    private DecimalFormat format;
    private String unit;
    private boolean spaced;

    /**
     * @param format the number format of the value
     * @param unit the unit written after the value
     * @param spaced whether a space stands between the value and the unit
     */
    public UnitValueFormatter(DecimalFormat format, String unit, boolean spaced) {
        this.format = format;
        this.unit = unit;
        this.spaced = spaced;
    }

    @Override
    public String getFormattedValue(float value, YAxis yAxis) {
        String data = format.format(value);
        if (unit != null && unit.length() > 0) {
            data = data + (spaced ? " " : "") + unit;
        }
        return data;
    }
}

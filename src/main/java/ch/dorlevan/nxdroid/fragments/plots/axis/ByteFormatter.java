package ch.dorlevan.nxdroid.fragments.plots.axis;

import android.content.Context;

import bo.com.viva.velocimetro.R;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;

/**
 * Y-axis labels for byte counts in binary steps of 1024, with at most two decimals and trailing
 * zeros dropped.
 */
public final class ByteFormatter implements YAxisValueFormatter {

    private Context context;
    private DecimalFormat format = new DecimalFormat("#.##");

    public ByteFormatter(Context context) {
        this.context = context;
    }

    /**
     * Called when a value from an axis is to be formatted
     * before being drawn.
     *
     * @param value the value to be formatted
     * @param yAxis the axis the value belongs to
     * @return formatted string label to be drawn
     */
    @Override
    public String getFormattedValue(float value, YAxis yAxis) {
        String data;

        if (value == 0) {
            data = "0" + context.getResources().getString(R.string.bytes);
        } else if (value < 1024) {
            data = format.format(value) + context.getResources().getString(R.string.bytes);
        } else if (value >= 1024 && value < 1048576) {
            // For example, 1536 gives "1.5" plus the kilobyte suffix, and 2048 gives "2".
            data = format.format(value / 1024.0) + context.getResources().getString(R.string.kbytes);
        } else if (value >= 1048576 && value < 1073741824) {
            data = format.format(value / 1048576.0) + context.getResources().getString(R.string.mbytes);
        } else {
            data = format.format(value / 1073741824.0) + context.getResources().getString(R.string.gbytes);
        }

        return data;
    }
}

package ch.dorlevan.nxdroid.fragments.plots.axis;

import android.content.Context;

import bo.com.viva.velocimetro.R;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;

/**
 * Y-axis labels for bit rates in decimal steps of 1000, with at most two decimals and trailing
 * zeros dropped.
 */
public final class BitRateFormatter implements YAxisValueFormatter {

    private Context context;
    private DecimalFormat format = new DecimalFormat("#.##");

    public BitRateFormatter(Context context) {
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
            data = "0" + context.getResources().getString(R.string.chart_bps);
        } else if (value < 1000) {
            data = format.format(value) + context.getResources().getString(R.string.chart_bps);
        } else if (value >= 1000 && value < 1000000) {
            data = format.format(value / 1000.0) + context.getResources().getString(R.string.chart_kbps);
        } else if (value >= 1000000 && value < 1000000000) {
            // For example, 2500000 gives "2.5" plus the megabit suffix.
            data = format.format(value / 1000000.0) + context.getResources().getString(R.string.chart_mbps);
        } else {
            data = format.format(value / 1000000000.0) + context.getResources().getString(R.string.chart_gbps);
        }

        return data;
    }
}

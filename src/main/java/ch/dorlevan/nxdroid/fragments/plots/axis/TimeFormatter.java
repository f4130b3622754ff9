/*
 * Formats a y-axis value given in seconds into a readable duration label. It uses the two largest
 * fitting units, and the unit words come from string resources.
 */
package ch.dorlevan.nxdroid.fragments.plots.axis;

import android.content.Context;

import bo.com.viva.velocimetro.R;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;

public final class TimeFormatter implements YAxisValueFormatter {

    private Context context;
    /**
     * "#.#" keeps at most one decimal and drops a trailing zero, so 2.0 prints as "2" and 2.46 as
     * "2.5".
     */
    private DecimalFormat format = new DecimalFormat("#.#");

    public TimeFormatter(Context context) {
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

        // Values below one second, including zero and negatives, are shown in milliseconds: 0.25
        // becomes "250" followed by the milliseconds string.
        if (value < 1) {
            data = format.format(value * 1000) + context.getResources().getString(R.string.chart_milliseconds);
        } else if (value < 60) {
            // Below one minute the seconds keep one decimal, for example 42.37 gives "42.4".
            data = format.format(value) + context.getResources().getString(R.string.chart_seconds);
        } else if (value >= 60 && value < 3600) {
            // Minutes and seconds are both truncated, not rounded: 125.7 gives min 2 and seconds
            // (int)5.7 = 5, so the label is "2 min 5 s" in the resource wording.
            int min = (int) (value / 60);
            int seconds = (int) (value - (min * 60));
            data = min + context.getResources().getString(R.string.chart_min) + " "
                    + seconds + context.getResources().getString(R.string.chart_seconds);
        } else if (value >= 3600 && value < 86400) {
            // Only whole hours and minutes are shown and seconds are dropped: 5400 gives hour 1
            // and min 30.
            int hour = (int) (value / 3600);
            int min = (int) ((value - (hour * 3600)) / 60);
            data = hour + context.getResources().getString(R.string.chart_hours) + " "
                    + min + context.getResources().getString(R.string.chart_min);
        } else {
            // From 86400 upward the label shows days and remaining hours only: 90000 gives days 1
            // and hour (90000 - 86400) / 3600 = 1.
            int days = (int) (value / (24 * 3600));
            int hour = (int) ((value - (days * 3600 * 24)) / 3600);
            data = days + context.getResources().getString(R.string.chart_days) + " "
                    + hour + context.getResources().getString(R.string.chart_hours);
        }

        return data;
    }
}

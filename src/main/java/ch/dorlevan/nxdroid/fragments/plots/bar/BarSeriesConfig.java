/*
 * Describes one bar series for the bar manager, which starts a new data set when consecutive
 * configs are unequal.
 */
package ch.dorlevan.nxdroid.fragments.plots.bar;

import java.util.Arrays;

public final class BarSeriesConfig {

    public int[] colors;
    public Integer highlightColor;
    public String[] stackLabels;
    public String label;

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof BarSeriesConfig)) {
            return false;
        }
        // Only colors are compared.
        return Arrays.equals(colors, ((BarSeriesConfig) object).colors);
    }
}

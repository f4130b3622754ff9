package ch.dorlevan.nxdroid.fragments.plots.axis;

import android.graphics.Typeface;

/**
 * Defaults shared by the plot fragments: the y-axis value formatter types that a chart
 * Configuration carries in formatterType (0 means none), and the default text style.
 * The types are numbered 1 to 4 so that values()[type - 1] == type; the configurations write a
 * type as that index into a Parcel and read it back through values().
 */
public final class PlotDefaults {

    /** A plain number followed by the configuration's unit (UnitValueFormatter). */
    public static final int UNIT_VALUE = DefaultPlotValueFormatterTypes.UNIT_VALUE;
    /** A value in seconds (TimeFormatter). */
    public static final int TIME = DefaultPlotValueFormatterTypes.TIME;
    /** A byte count (ByteFormatter). */
    public static final int BYTES = DefaultPlotValueFormatterTypes.BYTES;
    public static final int BYTE = BYTES;
    /** A bit rate in bits per second (BitRateFormatter). */
    public static final int BIT_RATE = DefaultPlotValueFormatterTypes.BIT_RATE;

    /** The formatter a chart gets when nothing more specific is asked for. */
    public static final int DEFAULT_FORMATTER = UNIT_VALUE;
    /** Plain values, such as a chart before any data is loaded. */
    public static final int PLAIN = UNIT_VALUE;
    /** Latencies, plotted as plain numbers of milliseconds. */
    public static final int LATENCY = UNIT_VALUE;
    /** Throughputs in bits per second. */
    public static final int THROUGHPUT = BIT_RATE;

    /** Style of the chart texts (a Typeface style). */
    public static final int DEFAULT_TEXT_STYLE = Typeface.NORMAL;

    private PlotDefaults() {}

    /**
     * All formatter types, in order: values()[type - 1] == type.
     */
    public static int[] values() {
        return DefaultPlotValueFormatterTypes.values();
    }
}

package ch.dorlevan.nxdroid.fragments.plots.axis;

/**
 * The kinds of y-axis value formatter a chart Configuration can ask for in formatterType.
 * 0 is no formatter; the types are numbered from 1 in the order of values().
 */
public final class DefaultPlotValueFormatterTypes {

    public static final int UNIT_VALUE = 1;
    public static final int TIME = 2;
    public static final int BYTES = 3;
    public static final int BIT_RATE = 4;

    private static final int[] values =
        {
            UNIT_VALUE,
            TIME,
            BYTES,
            BIT_RATE
        };

    private DefaultPlotValueFormatterTypes() {}

    /**
     * A copy of all types, in order: values()[type - 1] == type.
     */
    public static int[] values() {
        return values.clone();
    }
}

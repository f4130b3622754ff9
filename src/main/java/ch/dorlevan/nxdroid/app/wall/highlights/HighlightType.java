/*
 * Lists the highlight kinds, each with a fixed integer code, and turns a code back into its
 * constant. The static block fills a SparseArray from every constant. fromValue then finds any
 * declared code and throws IllegalStateException for any other, for example 7.
 */
package ch.dorlevan.nxdroid.app.wall.highlights;

import android.util.SparseArray;

public enum HighlightType {
    Default(0),
    None(1),
    AppUsageAccessWarning(2),
    DataConsumed(3);

    private final static SparseArray<HighlightType> valuesByCode = new SparseArray<>();

    static {
        for (HighlightType type : HighlightType.values()) {
            valuesByCode.put(type.value, type);
        }
    }

    public static HighlightType fromValue(int value) {
        HighlightType highlightType = valuesByCode.get(value);
        if (highlightType == null) {
            throw new IllegalStateException("Unknown Highlight type value " + value);
        }

        return highlightType;
    }

    public final int value;

    HighlightType(int value) {
        this.value = value;
    }
}

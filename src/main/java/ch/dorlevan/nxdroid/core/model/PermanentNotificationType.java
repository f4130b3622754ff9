/*
 * Keeps two int constants under two numberings, the values themselves and their array indexes;
 * toIndex maps a value to its index and fromParcel maps an index back.
 */
package ch.dorlevan.nxdroid.core.model;

/**
 * Permanent notification types, held as int constants.
 */
public final class PermanentNotificationType {
    public static final int one = 1;
    public static final int two = 2;
    private static final int[] values = new int[] { one, two };

    private PermanentNotificationType() {
    }

    public static int[] copyValues() {
        // Returns a copy so callers cannot change the shared array.
        return values.clone();
    }

    public static int toIndex(int para) {
        switch (para) {
        case one:
            return 0;
        case two:
            return 1;
        }
        // Any unlisted value gives 99, which is not a valid index.
        return 99;
    }

    public static int fromParcel(int para) {
        switch (para) {
        case 0:
            return one;
        case 1:
            return two;
        }
        throw new IllegalStateException("Unknown PermanentNotificationType parcel value " + para);
    }
}

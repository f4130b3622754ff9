/*
 * Turns byte counts into short strings with a binary unit prefix, and prints decimals rounded to
 * two places without a trailing ".0"; formatByteCount scales the count by a power of 1024 and
 * hands the result to formatDecimal.
 */
package ch.dorlevan.nxdroid.app.ui.selfcare.datausage.assistant.settings;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

public final class DataFormatter {

    public static String formatDecimal(double value) {
        // Rounds half up to two places, e.g. 1.536 becomes 1.54.
        double doubleValue = new BigDecimal(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
        // A whole result prints without a fraction, so 2.0 gives "2".
        return (value = doubleValue) == (double)((long)value) ? "" + (long)value : String.valueOf(value);
    }

    public static String formatByteCount(long bytes) {
        // Negative counts also take this branch.
        if (bytes < 1024) {
            return bytes + " B";
        }
        // Picks the largest power of 1024 not above bytes, e.g. 1536 gives i = 1, so "1.5 KB".
        int i = (int)(Math.log(bytes) / Math.log(1024.0));
        String unitPrefix = "KMGTPE".charAt(i - 1) + "";
        return String.format(Locale.US, "%s %sB", new Object[]{DataFormatter.formatDecimal((double)bytes / Math.pow(1024.0, i)), unitPrefix});
    }
}

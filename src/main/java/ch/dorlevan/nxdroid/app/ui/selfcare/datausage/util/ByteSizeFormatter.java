/*
 * Formats a byte count with unit names from string resources, choosing bytes, KB, MB or GB at
 * powers of 1024 and keeping at most one decimal.
 */
package ch.dorlevan.nxdroid.app.ui.selfcare.datausage.util;

import android.content.res.Resources;

import bo.com.viva.velocimetro.R;

import java.text.DecimalFormat;

public final class ByteSizeFormatter {
    public static String formatBytes(long bytes, Resources resources) {
        // "#.#" keeps one optional decimal: 1536 gives "1.5" KB, 2048 gives "2" KB.
        DecimalFormat format = new DecimalFormat("#.#");
        if(bytes < 1024) {
            return bytes + " " + resources.getString(R.string.bytes);
        }

        if(bytes >= 1024 && bytes < 1048576) {
            return format.format(((double)bytes) / 1024) + " " + resources.getString(R.string.kbytes);
        }

        if(bytes >= 1048576 && bytes < 1073741824) {
            return format.format(((double)bytes) / 1048576) + " " + resources.getString(R.string.mbytes);
        }

        // Everything from 1073741824 up is shown in GB, with no larger unit.
        return format.format(((double)bytes) / 1073741824) + " " + resources.getString(R.string.gbytes);
    }
}

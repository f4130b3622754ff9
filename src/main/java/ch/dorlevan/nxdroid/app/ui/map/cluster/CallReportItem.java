/*
 * Wraps a call report as a cluster item, keeping the report and a context whose strings the
 * renderer uses for the marker's snippet.
 */
package ch.dorlevan.nxdroid.app.ui.map.cluster;

import android.content.Context;

import ch.dorlevan.nxdroid.lib.reports.CallReport;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public final class CallReportItem extends BaseReportItem {
    public CallReport report;
    Context context;

    public CallReportItem(final CallReport cReport, Context con) {
        super(cReport.getLocation().getLatitude(), cReport.getLocation().getLongitude(), cReport.getTimestamp());
        report = cReport;
        context = con;
    }

    /**
     * Gives the same short date and time text as getTitle; the renderer uses it as the marker
     * title.
     */
    public String formatTimestamp() {
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        return dateFormat.format(new Date(timestamp)) + " " + timeFormat.format(new Date(timestamp));
    }
}

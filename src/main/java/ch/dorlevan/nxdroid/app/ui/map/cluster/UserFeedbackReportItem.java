/*
 * Wraps a user feedback report as a cluster item, together with the localized feedback and
 * category texts that the loader built; the renderer shows the feedback text as the snippet.
 */
package ch.dorlevan.nxdroid.app.ui.map.cluster;

import ch.dorlevan.nxdroid.lib.reports.UserFeedbackReport;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public final class UserFeedbackReportItem extends BaseReportItem {
    public UserFeedbackReport report;
    public String feedbackText;
    public String categoryText;

    public UserFeedbackReportItem(String feedback, String category, UserFeedbackReport uReport) {
        super(uReport.getLocation().getLatitude(), uReport.getLocation().getLongitude(), uReport.getTimestamp());
        report = uReport;
        feedbackText = feedback;
        categoryText = category;
    }

    /**
     * Gives the same short date and time text as getTitle, which the renderer uses as the marker
     * title.
     */
    public String formatTimestamp() {
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        return dateFormat.format(new Date(timestamp)) + " " + timeFormat.format(new Date(timestamp));
    }
}

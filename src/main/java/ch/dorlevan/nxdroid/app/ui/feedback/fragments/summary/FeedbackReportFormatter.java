/*
 * Wraps one feedback report with a context, giving it short default-locale date and time formats
 * and a localized label for the report's feedback type. The list adapter reads the package-level
 * formats and the public report and context fields directly, and the map screen uses the type
 * label.
 */
package ch.dorlevan.nxdroid.app.ui.feedback.fragments.summary;

import android.content.Context;
import android.content.res.Resources;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.lib.reports.UserFeedbackReport;

import java.text.DateFormat;
import java.util.Locale;

public final class FeedbackReportFormatter
{
    DateFormat                 dateFormat;
    DateFormat                 timeFormat;

    public UserFeedbackReport  report         = null;
    public Context             context        = null;

    public FeedbackReportFormatter(final UserFeedbackReport report,
                                   final Context context)
    {
        // The formats are built per instance from the locale current at construction, so a locale
        // change only affects formatters made afterwards.
        this.dateFormat = DateFormat.getDateInstance(DateFormat.SHORT,
                                                     Locale.getDefault());
        this.timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT,
                                                     Locale.getDefault());
        this.report = report;
        this.context = context;
    }

    final public String getTypeLabel()
    {
        // Stays null for any type without a case below, so callers get null and a TextView given
        // it shows nothing.
        String label = null;
        final Resources resources = context.getResources();

        // Each listed type maps to exactly one string resource, looked up through the stored
        // context, which must not be null.
        switch (report.getUserFeedbackType()) {
        case ImpossibleToHear:
            label = resources.getString(R.string.impossible_to_hear_call);
            break;
        case DropCall:
            label = resources.getString(R.string.drop_call);
            break;
        case EchoInCall:
            label = resources.getString(R.string.echo_in_call);
            break;
        case ImpossibleToCall:
            label = resources.getString(R.string.impossible_to_call);
            break;
        case SlowConnection:
            label = resources.getString(R.string.slow_connection);
            break;
        case ImpossibleToConnect:
            label = resources.getString(R.string.impossible_to_connect);
            break;
        case DataConnectionDropped:
            label = resources.getString(R.string.data_connection_dropped);
            break;
        case BadVideoQuality:
            label = resources.getString(R.string.bad_video_quality);
            break;
        default:
            break;
        }

        return label;
    }
}

/*
 * Builds the permanent notification that shows how much of the mobile data plan the current
 * billing cycle has used. loadResources, run from the base constructor, resolves view, string,
 * plural and colour IDs by name and creates one RemoteViews. Each build call then fills that same
 * RemoteViews from SettingsStore, the cycle dates from CalendarUtils and the traffic recorder's
 * cellular totals, and wraps it with the builder from createBuilder. Without a configured plan it
 * shows a warning view instead.
 */
package ch.dorlevan.nxdroid.lib.notification;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RemoteViews;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.model.CoreLinkState;
import ch.dorlevan.nxdroid.core.model.PermanentNotificationType;
import ch.dorlevan.nxdroid.core.model.TrafficCounters;
import ch.dorlevan.nxdroid.wall.scheduling.CalendarUtils;
import ch.dorlevan.util.SizeFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Represents a {@link BaseNotification} for showing the
 * data plan information.
 *
 */
public final class DataPlanNotification extends BaseNotification {

    /**
     * IDs resolved by name in loadResources; getIdentifier yields 0 for a name it cannot find.
     * None of these fields may get an initializer, since loadResources runs inside the superclass
     * constructor and an initializer would run afterwards and reset the value.
     */
    private int exceededStringId;
    private int notConfiguredViewId;
    private int configuredViewId;
    private int consumedViewId;
    private int consumedExplainedViewId;
    private int remainingDataViewId;
    private int remainingDaysViewId;

    private int progressBarId;
    private int progressBarBackgroundId;

    private int titleConfiguredId;
    private int titleNotConfiguredId;

    private int descriptionNotConfiguredId;

    private int consumedInfoStringId;
    private int remainDataPluralsId;
    private int remainDaysPluralsId;

    private int titleStringId;
    private int warningTitleStringId;
    private int warningDescriptionStringId;

    /**
     * Resolved colour values, not resource IDs.
     */
    private int selectedColor;
    private int plainTextColor;
    private int warningTextColor;

    public DataPlanNotification(Context context) {
        super(context);
    }

    /**
     * Called by the BaseNotification constructor before this class's constructor body runs, so it
     * may only rely on fields the base class set first: resources, packageName and context.
     */
    @Override
    public final void loadResources() {
        configuredViewId = resources.getIdentifier("persistent_data_plan_configured", "id", packageName);
        notConfiguredViewId = resources.getIdentifier("persistent_data_plan_not_configured", "id", packageName);
        consumedViewId = resources.getIdentifier("persistent_data_plan_consumed", "id", packageName);
        consumedExplainedViewId = resources.getIdentifier("persistent_data_plan_consumed_explained", "id", packageName);
        remainingDataViewId = resources.getIdentifier("persistent_data_plan_remaining_data", "id", packageName);
        remainingDaysViewId = resources.getIdentifier("persistent_data_plan_remaining_days", "id", packageName);

        progressBarId = resources.getIdentifier("persistent_data_plan_progress_bar", "id", packageName);
        progressBarBackgroundId = resources.getIdentifier("persistent_data_plan_progress_bar_background", "id", packageName);

        titleConfiguredId = resources.getIdentifier("persistent_data_plan_title_configured", "id", packageName);
        titleNotConfiguredId = resources.getIdentifier("persistent_data_plan_title_not_configured", "id", packageName);

        descriptionNotConfiguredId = resources.getIdentifier("persistent_data_plan_description_not_configured", "id", packageName);


        smallIconId = resources.getIdentifier("notification_small_icon", "drawable", packageName);

        consumedInfoStringId = resources.getIdentifier("widget_data_consumed_info", "string", packageName);
        remainDataPluralsId = resources.getIdentifier("widget_data_consumed_remain_data", "plurals", packageName);
        remainDaysPluralsId = resources.getIdentifier("widget_data_consumed_remain_days", "plurals", packageName);
        exceededStringId = resources.getIdentifier("widget_data_consumed_exceeded", "string", packageName);

        titleStringId = resources.getIdentifier("persistent_data_plan_title", "string", packageName);
        warningTitleStringId = resources.getIdentifier("persistent_data_plan_warning_title", "string", packageName);
        warningDescriptionStringId = resources.getIdentifier("persistent_data_plan_warning_description", "string", packageName);

        int selectedColorId = resources.getIdentifier("persistent_data_plan_color_selected", "color", packageName);
        selectedColor = ContextCompat.getColor(context, selectedColorId);

        int plainTextColorId = resources.getIdentifier("persistent_data_plan_color_text_plain", "color", packageName);
        plainTextColor = ContextCompat.getColor(context, plainTextColorId);

        int warningTextColorId = resources.getIdentifier("persistent_data_plan_color_text_warning", "color", packageName);
        warningTextColor = ContextCompat.getColor(context, warningTextColorId);

        int dataPlanLayoutId = resources.getIdentifier("persistent_data_plan", "layout", packageName);
        // The single RemoteViews that every build call updates in place.
        remoteViews = new RemoteViews(packageName, dataPlanLayoutId);
    }

    @Override
    protected final int getNotificationType() {
        // Type two is not the empty type, so createBuilder uses the stored touch target unless it
        // is empty.
        return PermanentNotificationType.two;
    }

    @Override
    public final Notification build() {
        NotificationCompat.Builder builder = createBuilder();

        // Show the data plan usage if a data plan is configured, a warning otherwise
        if(SettingsStore.isDataPlanConfigured()){
            // Colours are set back to normal first because the same RemoteViews keeps the warning
            // colours from an earlier build.
            remoteViews.setTextColor(consumedViewId, selectedColor);
            remoteViews.setTextColor(remainingDaysViewId, selectedColor);

            remoteViews.setTextColor(consumedExplainedViewId, plainTextColor);
            remoteViews.setTextColor(remainingDataViewId, plainTextColor);

            remoteViews.setViewVisibility(configuredViewId, View.VISIBLE);
            remoteViews.setViewVisibility(notConfiguredViewId, View.GONE);

            remoteViews.setTextViewText(titleConfiguredId, resources.getString(titleStringId));

            // current date
            Calendar calendar = Calendar.getInstance();

            // total data plan in bytes
            long dataPlanInBytes = SettingsStore.getDataPlan();

            // the day of the month when the data plan starts.
            int dataPlanStartDay = SettingsStore.getDataPlanStartDay();

            // the current cycle length
            int dataPlanCycleLength = CalendarUtils.getCycleLength(calendar, dataPlanStartDay);

            // remaining number of days (the current one is not included)
            int remainingDays = CalendarUtils.getDaysRemaining(calendar, dataPlanStartDay);
            // E.g. remainingDays 0 on the last day shows 1 day.
            int humanReadableRemainingDays = remainingDays + 1; // the current one is included

            // The current moment, read before getCycleStartDate is called, ends the counted range.
            Date cycleEndDate = calendar.getTime();

            // get the cycle start date
            Calendar cycleStartCalendar = CalendarUtils.getCycleStartDate(calendar, dataPlanStartDay);
            Date cycleStartDate = cycleStartCalendar.getTime();

            // calculate the data consumed in the current cycle
            TrafficCounters trafficCounters = NxCore.getInstance().persistence.trafficRecorder.getTotal(cycleStartDate, cycleEndDate, CoreLinkState.HOME);


            // Only the cellular up and down counters, background and foreground, are summed;
            // starting from 0L keeps the addition in long arithmetic.
            long dataConsumedInBytes = 0L + trafficCounters.bytesDownBackgroundCellular + trafficCounters.bytesDownForegroundCellular + trafficCounters.bytesUpBackgroundCellular + trafficCounters.bytesUpForegroundCellular;

            // percentage of the data plan that has been used (a plan of zero bytes or less counts as one byte)
            int dataPlanConsumedPercentage = Math.round(((float) dataConsumedInBytes) / (dataPlanInBytes > 0 ? dataPlanInBytes : 1.0F) * 100);

            // fraction of the data plan cycle that is still remaining
            float dataPlanElapsedTime = ((float) remainingDays) / dataPlanCycleLength;

            // E.g. 750 MB used of a 1000 MB plan gives 0.75 * 100 = 75, shown as 75%; Locale.US
            // keeps Western digits regardless of the device locale.
            remoteViews.setTextViewText(consumedViewId,
                    String.format(Locale.US,"%d%%", dataPlanConsumedPercentage));

            // Shows the consumed amount and the plan size, each formatted by SizeFormat.format2.
            remoteViews.setTextViewText(consumedExplainedViewId, resources.getString(consumedInfoStringId, SizeFormat.format2(dataConsumedInBytes), SizeFormat.format2(dataPlanInBytes)));

            // Absolute difference, so an exceeded plan still gives a positive amount here; that
            // text is replaced further down.
            float dataRemaining = Math.abs(dataPlanInBytes - dataConsumedInBytes);

            float dataRemainingNumber = SizeFormat.parse(dataRemaining);
            String dataRemainingQuantity = SizeFormat.format2(dataRemaining);

            // select the correct plural
            int count = (dataRemainingNumber == 1) ? 1 : 2;

            // set the correct message
            String remainingDataText = String.format(resources.getQuantityString(remainDataPluralsId, count), dataRemainingQuantity);
            remoteViews.setTextViewText(remainingDataViewId, remainingDataText);

            // Exceeded example at 120%: the background bar is full, and the foreground gets max
            // 120 and progress 100, so it fills about 83%, the plan's share of the usage.
            if (dataConsumedInBytes > dataPlanInBytes) {
                // the data plan has been exceeded set the background progressbar to 100%
                remoteViews.setProgressBar(progressBarBackgroundId, 100, 100, false);

                remoteViews.setProgressBar(progressBarId, dataPlanConsumedPercentage, 100, false);
            } else {
                // Within the plan the background stays empty and the foreground fills to the
                // percentage, e.g. 75 out of 100.
                remoteViews.setProgressBar(progressBarBackgroundId, 100, 0, false);
                remoteViews.setProgressBar(progressBarId, 100, dataPlanConsumedPercentage, false);
            }

            // E.g. 10 of 30 days left gives 10/30 = 0.333 and (int)(100 * 0.667) = 66, the share
            // of the cycle already elapsed.
            int daysElapsedPercentage = (int) (100 * (1 - dataPlanElapsedTime));

            // The day count picks the plural form and is also formatted into it.
            String remainingDaysQuantity = String.format(resources.getQuantityString(remainDaysPluralsId, humanReadableRemainingDays), humanReadableRemainingDays);
            remoteViews.setTextViewText(remainingDaysViewId, remainingDaysQuantity);


            // Usage ahead of time, e.g. 75% used against 66% of the cycle gone, colours the
            // remaining days as a warning.
            if (dataPlanConsumedPercentage > daysElapsedPercentage) {
                remoteViews.setTextColor(remainingDaysViewId, warningTextColor);
            }
            // Over the plan, e.g. 1200 MB of 1000 MB, the remaining-data text becomes the exceeded
            // message with 200 MB, and the days, percentage and that text turn to the warning
            // colour.
            if (dataConsumedInBytes > dataPlanInBytes) {

                remoteViews.setTextColor(remainingDaysViewId, warningTextColor);
                remoteViews.setTextColor(consumedViewId, warningTextColor);

                String dataRemainingExceededQuantity = SizeFormat.format2(dataConsumedInBytes - dataPlanInBytes);
                String exceededText = resources.getString(exceededStringId, dataRemainingExceededQuantity);
                remoteViews.setTextViewText(remainingDataViewId, exceededText);

                remoteViews.setTextColor(remainingDataViewId, warningTextColor);
            }
        }else{
            // No plan set: the configured view is hidden and the warning title and description are
            // shown instead.
            remoteViews.setViewVisibility(configuredViewId, View.GONE);
            remoteViews.setViewVisibility(notConfiguredViewId, View.VISIBLE);

            remoteViews.setTextViewText(titleNotConfiguredId, resources.getString(warningTitleStringId));
            remoteViews.setTextViewText(descriptionNotConfiguredId, resources.getString(warningDescriptionStringId));

        }

        return builder.build();
    }
}

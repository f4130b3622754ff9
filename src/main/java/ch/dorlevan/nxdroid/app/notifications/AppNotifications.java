/*
 * Builds and posts the app's status-bar notifications for app updates, wall cards, reported
 * events, missing permissions, provider links, usage-access prompts and free-text messages. A
 * lazily created singleton keeps the application context and the NotificationManager. Each public
 * notify method picks title and text from resources, wraps a target Intent in a PendingIntent and
 * passes them to buildNotification; notifyUsageAccess builds its own notification instead. Each
 * method then cancels and re-posts under its id, so posting again for the same kind replaces what
 * is shown. On Android O and later each build first registers a low-importance channel without
 * lights or vibration.
 */
package ch.dorlevan.nxdroid.app.notifications;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.AppSettings;
import ch.dorlevan.nxdroid.app.MainActivity;
import ch.dorlevan.nxdroid.app.SplashActivity;
import ch.dorlevan.nxdroid.app.ui.common.ByteFormatter;
import ch.dorlevan.nxdroid.app.ui.settings.CardNotificationSettings;
import ch.dorlevan.nxdroid.icons.ResourceUtils;
import ch.dorlevan.nxdroid.lib.reports.EventReport;
import ch.dorlevan.nxdroid.wall.logic.CardType;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Singleton holder of notification state; the notify methods are synchronized on the instance, so
 * two notifications are never built at once.
 */
public final class AppNotifications {

    /**
     * Fixed notification ids, one per kind. NotificationManager keys shown notifications by id, so
     * reusing an id replaces the earlier notification of that kind.
     */
    final private static int ID_UPDATE = 2003;
    final private static int ID_CARD_NO_CONNECTIVITY = 2004;
    final private static int ID_PROVIDER = 2005;
    final private static int ID_PERMISSION = 2006;
    final private static int ID_CARD_DATA_CONSUMED_WEEKLY = 2007;
    final private static int ID_CARD_DATA_CONSUMED_MONTHLY = 2008;
    final private static int ID_CARD_APP_USAGE_STATS = 2009;
    final private static int ID_CARD_PREDICT_DATA_PLAN_USAGE = 2010;
    final private static int ID_CARD_TASK_KILLERS_INSTALLED = 2011;
    final private static int ID_SURVEY = 2012;
    final private static int ID_CARD_AUTO_APP_UPDATE = 2013;
    final private static int ID_CARD_UNEXPECTED_BATTERY_DRAINAGE = 2014;
    final private static int ID_CARD_DATA_PLAN_THREASHOLD = 2015;
    /**
     * Free-text messages from notifyMessage use their own id, kept apart from the 20xx range, so
     * they never replace an update or card notification.
     */
    final private static int ID_MESSAGE = 3000;

    /**
     * Obtained once in getInstance from the application context and used by every notify and
     * cancel call.
     */
    NotificationManager notificationManager;

    /**
     * Two channels on Android O and later: every notification built by buildNotification goes to
     * the base channel, and only the usage-access prompt goes to the usage channel.
     */
    private static final String BASE_CHANNEL_ID = "ch.dorlevan.nxdroid.passive.channel_id_base";
    private static final String USAGE_STATS_CHANNEL_ID = "ch.dorlevan.nxdroid.passive.channel_id_usage";

    /**
     * Each field holds the last notification built for its group. The fields are assigned just
     * before posting and are not read anywhere else in this class.
     */
    private Notification updateNotification;
    private Notification permissionNotification;
    private Notification notification;

    private Context context;
    /**
     * Activity targets for tapping: update notifications and messages open the splash activity,
     * and card and event notifications open the main activity.
     */
    private Class<?> splashClass;
    private Class<?> mainClass;
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AppNotifications instance = null;

    /**
     * The first caller's context is the one kept, and the context argument of later calls is
     * ignored. The context should be the application context, because the singleton outlives any
     * activity.
     */
    public static AppNotifications getInstance(Context applicationContext) {
        if (instance == null) {
            instance = new AppNotifications();
            instance.context = applicationContext;
            instance.notificationManager = (NotificationManager) applicationContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            instance.splashClass = SplashActivity.class;
            instance.mainClass = MainActivity.class;
        }
        return instance;
    }

    /**
     * Posts an "update available" notification whose tap opens the splash activity with the
     * version name, the releaseNotes value and the size as extras. The version name is filled into
     * the version_available format string.
     */
    public synchronized void notifyUpdateAvailable(String versionName, String releaseNotes, int updateSize) {
        String notificationTitle = context.getString(R.string.update_available);
        String notificationSubject = ResourceUtils.getStringById(context, R.string.version_available).toString();

        long when = System.currentTimeMillis();

        Intent intent = new Intent(context, splashClass);
        intent.setAction("ACTION_UPDATE_AVAILABLE");
        intent.putExtra("VERSION_NAME", versionName);
        intent.putExtra("UPDATE_URL", releaseNotes);
        intent.putExtra("UPDATE_SIZE", updateSize);

        // Request code 0 with FLAG_UPDATE_CURRENT: a pending intent that already exists for the
        // same component and action is reused, and its extras are replaced with the ones set here.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        updateNotification = buildNotification(R.drawable.ic_launcher, notificationTitle,
                String.format(notificationSubject, versionName), notificationTitle, pendingIntent, when, false);

        // Cancelling first removes any current update notification, so the new one is posted
        // afresh rather than updated in place.
        notificationManager.cancel(ID_UPDATE);
        notificationManager.notify(ID_UPDATE, updateNotification);
    }

    /**
     * Posts the "downloading" state under the same update id, so it replaces an "available"
     * notification. Passing ongoing=true makes buildNotification add an indeterminate progress
     * bar.
     */
    public synchronized void notifyUpdateDownloading(String versionName) {
        String notificationTitle = context.getString(R.string.downloading_update);

        long when = System.currentTimeMillis();

        Intent intent = new Intent(context, splashClass);
        intent.setAction("ACTION_UPDATE_DOWNLOADING");
        intent.putExtra("VERSION_NAME", versionName);
        intent.putExtra("UPDATE_URL", -1);
        intent.putExtra("UPDATE_PROGRESS", 0);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Title, text and ticker are all the same downloading string.
        this.updateNotification = buildNotification(R.drawable.ic_launcher, notificationTitle, notificationTitle,
                notificationTitle, pendingIntent, when, true);

        notificationManager.cancel(ID_UPDATE);
        notificationManager.notify(ID_UPDATE, this.updateNotification);

    }

    /**
     * Posts the "ready" state under the update id. The file path goes in as an extra for the
     * splash activity, which receives it when the user taps.
     */
    public synchronized void notifyUpdateReady(String versionName, String filePath) {
        String notificationTitle = context.getString(R.string.new_version_ready);
        String notificationSubject = context.getString(R.string.new_version_format);

        long when = System.currentTimeMillis();

        Intent intent = new Intent(context, splashClass);
        intent.setAction("ACTION_UPDATE_READY");
        intent.putExtra("VERSION_NAME", versionName);

        intent.putExtra("UPDATE_FILENAME", filePath);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        this.updateNotification = buildNotification(R.drawable.ic_launcher, notificationTitle, String.format(
                notificationSubject, versionName), notificationTitle, pendingIntent, when, false);

        notificationManager.cancel(ID_UPDATE);
        notificationManager.notify(ID_UPDATE, this.updateNotification);
    }

    /**
     * Posts the failure state under the update id, replacing any downloading or ready
     * notification.
     */
    public synchronized void notifyUpdateFailed(String versionName) {
        String notificationTitle = context.getString(R.string.download_update_fail);

        long when = System.currentTimeMillis();

        Intent intent = new Intent(context, splashClass);
        intent.setAction("ACTION_UPDATE_FAIL");
        intent.putExtra("VERSION_NAME", versionName);
        // NEW_TASK is needed here because the intent may start the activity from a non-activity
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        this.updateNotification = buildNotification(R.drawable.ic_launcher, notificationTitle, notificationTitle,
                notificationTitle, pendingIntent, when, false);

        notificationManager.cancel(ID_UPDATE);
        notificationManager.notify(ID_UPDATE, this.updateNotification);
    }

    /**
     * Turns a card bundle into a notification. CARD_TYPE selects the case, and each case returns
     * early when the user has turned notifications off for that card type. A null bundle or an
     * unhandled type posts nothing.
     */
    public synchronized void notifyCard(Bundle extras) {

        if (extras != null) {

            // If the bundle has no CARD_TYPE key, getInt returns 0, and that value is what goes to
            // fromInt.
            CardType cardType = CardType.fromInt(extras.getInt("CARD_TYPE"));
            String title = null;
            String subtitle = null;
            String tickerText = null;
            int notificationId = 0;

            switch (cardType) {
                case WeeklyDataUsage:
                    // The same pattern repeats in each case below: check the per-type setting,
                    // fill title, subtitle, ticker and id, or return without posting.
                    if (CardNotificationSettings.isCardTypeNotificationEnabled(CardType.WeeklyDataUsage, context)) {
                        long dataConsumedWeekly = extras.getLong("DATA_CONSUMED");
                        // The raw byte count is turned into readable text by ByteFormatter and
                        // then filled into the subtitle format string.
                        String dataConsumedWeeklyFormatted = ByteFormatter.formatSize(dataConsumedWeekly);
                        title = context.getString(R.string.data_consumed_weekly_notification_title);
                        subtitle = context.getString(R.string.data_consumed_weekly_notification_subtitle,
                                dataConsumedWeeklyFormatted);
                        tickerText = context.getString(R.string.data_consumed_weekly_notification_title);
                        notificationId = ID_CARD_DATA_CONSUMED_WEEKLY;
                    } else {
                        return;
                    }
                    break;

                case MonthlyDataUsage:
                    if (CardNotificationSettings.isCardTypeNotificationEnabled(CardType.MonthlyDataUsage, context)) {
                        long dataConsumedMonthly = extras.getLong("DATA_CONSUMED");
                        String dataConsumedMonthlyFormatted = ByteFormatter.formatSize(dataConsumedMonthly);
                        title = context.getString(R.string.data_consumed_monthly_notification_title);
                        subtitle = context.getString(R.string.data_consumed_monthly_notification_subtitle,
                                dataConsumedMonthlyFormatted);
                        tickerText = context.getString(R.string.data_consumed_monthly_notification_title);
                        notificationId = ID_CARD_DATA_CONSUMED_MONTHLY;
                    } else {
                        return;
                    }
                    break;

                case TaskKillerInstalled:
                    if (CardNotificationSettings.isCardTypeNotificationEnabled(CardType.TaskKillerInstalled, context)) {
                        title = context.getString(R.string.task_killers_notification_title);
                        subtitle = context.getString(R.string.task_killers_notification_subtitle);
                        tickerText = context.getString(R.string.task_killers_notification_title);
                        notificationId = ID_CARD_TASK_KILLERS_INSTALLED;
                    } else {
                        return;
                    }
                    break;

                case NoConnectivity:
                    if (CardNotificationSettings.isCardTypeNotificationEnabled(CardType.NoConnectivity, context)) {
                        // get the duration in no connectivity
                        long durationInMillis = extras.getLong("TIME_IN_NO_CONNECTIVITY");
                        // Converts milliseconds to whole seconds, truncating. Example: 5,430,000
                        // ms gives 5430.
                        int remainingSec = (int) (durationInMillis / 1000f);
                        String hours, mins, secs;

                        hours = null;
                        mins = null;
                        secs = null;

                        int secInt = remainingSec;
                        // The minutes left within the current hour, and the whole hours. For 5430
                        // s, the hours are 1 and the minutes are 1830/60 = 30.
                        int minInt = (int) ((remainingSec % 3600) / 60f);
                        int hoursInt = (int) (remainingSec / 3600f);

                        // The total seconds can only show when both hours and minutes are 0, which
                        // means the total is under 60. So this string is effectively the seconds
                        // part.
                        secs = String.format("%d %s", secInt, context.getString(R.string.seconds_short));

                        if (hoursInt > 0)
                            hours = String.format("%d %s", hoursInt, context.getString(R.string.hours_short));
                        if (minInt > 0)
                            mins = String.format("%d %s", minInt, context.getString(R.string.minutes));

                        String duration = null;

                        // Picks the format. Hours and minutes together use the inexact string
                        // (5430 s gives "1 h" and "30 min" pieces). A single nonzero unit uses the
                        // exact string, so 3600 s gives just the hours piece. Under a minute, 45 s
                        // for example, the seconds go to the exact string.
                        if (hours != null && mins != null)
                            duration = context.getString(R.string.no_connectivity_duration_inexact, hours, mins);
                        else if (hours != null || mins != null)
                            duration = context.getString(R.string.no_connectivity_duration_exact,
                                    (hours != null ? hours : mins));
                        else
                            duration = context.getString(R.string.no_connectivity_duration_exact, secs);

                        title = context.getString(R.string.no_connectivity_notification_title, duration);
                        subtitle = context.getString(R.string.no_connectivity_notification_subtitle);
                        tickerText = context.getString(R.string.no_connectivity_notification_title, duration);
                        notificationId = ID_CARD_NO_CONNECTIVITY;
                    } else {
                        return;
                    }
                    break;

                case Survey:
                    if (CardNotificationSettings.isCardTypeNotificationEnabled(CardType.Survey, context)) {
                        title = context.getString(R.string.survey_card_notification_title);
                        subtitle = context.getString(R.string.survey_card_notification_subtitle);
                        tickerText = context.getString(R.string.survey_card_notification_title);
                        notificationId = ID_SURVEY;
                    } else {
                        return;
                    }
                    break;

                case AutoAppUpdates:
                    if (CardNotificationSettings.isCardTypeNotificationEnabled(CardType.AutoAppUpdates, context)) {
                        title = context.getString(R.string.auto_update_apps_notification_title);
                        subtitle = context.getString(R.string.auto_update_apps_notification_subtitle);
                        tickerText = context.getString(R.string.auto_update_apps_notification_title);
                        notificationId = ID_CARD_AUTO_APP_UPDATE;
                    } else {
                        return;
                    }
                    break;

                case PredictDataPlanUsage:
                    if (CardNotificationSettings.isCardTypeNotificationEnabled(CardType.PredictDataPlanUsage, context)) {
                        // should the card be a positive or negative card?
                        boolean isPositive = extras.getBoolean("IS_GOOD");
                        // The IS_GOOD flag picks the positive or the negative wording. Both share
                        // the same id, so one replaces the other.
                        if (isPositive) {
                            title = context.getString(R.string.predict_data_plan_notification_good_title);
                            subtitle = context.getString(R.string.predict_data_plan_notification_good_subtitle);
                            tickerText = context.getString(R.string.predict_data_plan_notification_good_title);
                            notificationId = ID_CARD_PREDICT_DATA_PLAN_USAGE;
                        } else {
                            title = context.getString(R.string.predict_data_plan_notification_bad_title);
                            // get the % above usual
                            long percentExceeding = extras.getLong("DATA_PERCENT_EXCEEDED");
                            subtitle = context.getString(R.string.predict_data_plan_notification_bad_subtitle,
                                    percentExceeding);
                            tickerText = context.getString(R.string.predict_data_plan_notification_bad_title);
                            notificationId = ID_CARD_PREDICT_DATA_PLAN_USAGE;
                        }
                    } else {
                        return;
                    }
                    break;
                case BatteryDrainage:
                    if (CardNotificationSettings.isCardTypeNotificationEnabled(CardType.BatteryDrainage, context)) {
                        // Divides the DRAINAGE_PERIOD value by 60 and rounds to the nearest whole
                        // number. For example, 150 gives 2.5, which rounds to 3. That count both
                        // selects the plural form and fills the subtitle.
                        int drainagePeriodMinutes = Math
                                .round(extras.getInt("DRAINAGE_PERIOD") / 60f);
                        title = context.getString(R.string.battery_drainage_title);
                        subtitle = context.getResources().getQuantityString(R.plurals.battery_drainage_subtitle,
                                drainagePeriodMinutes, drainagePeriodMinutes);
                        tickerText = context.getString(R.string.battery_drainage_title);
                        notificationId = ID_CARD_UNEXPECTED_BATTERY_DRAINAGE;
                    } else {
                        return;
                    }
                    break;
                case DataPlanThreshold:
                    if (CardNotificationSettings.isCardTypeNotificationEnabled(CardType.DataPlanThreshold, context)) {
                        // The threshold percentage is read as an int from the DATA_CONSUMED key
                        // and filled into the subtitle.
                        int dataPlanThreasholdPercentage = extras.getInt("DATA_CONSUMED");

                        title = context.getString(R.string.data_plan_threshold_notification_title);
                        subtitle = context.getString(R.string.data_plan_threshold_notification_subtitle,
                                dataPlanThreasholdPercentage);
                        tickerText = context.getString(R.string.data_plan_threshold_notification_title);
                        notificationId = ID_CARD_DATA_PLAN_THREASHOLD;
                    } else {
                        return;
                    }
                    break;
                // Any other card type has no notification and ends the method here.
                default:
                    return;
            }

            // The card's own timestamp becomes the notification time, not the current time. A
            // missing key gives 0.
            long when = extras.getLong("TIMESTAMP");

            Intent intent = new Intent(context, mainClass);

            // Tapping clears the activity stack back to the main activity. setPackage keeps the
            // intent inside this app.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setPackage(context.getPackageName());

            // This intent has request code 0, no action and targets the main activity, so every
            // card shares one pending intent, which FLAG_UPDATE_CURRENT refreshes on each post.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            this.notification = buildNotification(R.drawable.notif_linqus_logo, title, subtitle, tickerText,
                    pendingIntent, when, false);

            notificationManager.cancel(notificationId);
            notificationManager.notify(notificationId, this.notification);
        }

    }

    /**
     * Posts a notification for two event types, data plan limit and low storage, each gated by its
     * own card-type setting. Other types and a null report post nothing.
     */
    public synchronized void notifyEvent(EventReport eventReport) {
        if (eventReport != null) {
            String title = null, subtitle = "";

            // The first switch only filters by type and setting. Only the two types that pass it
            // reach the switches below, so title and subtitle are always set there.
            switch (eventReport.getType()) {
                case DataPlanLimit:
                    if (!CardNotificationSettings.isCardTypeNotificationEnabled(CardType.DataPlanAlert, context)) {
                        return;
                    }
                    break;
                case LowStorageAvailable:
                    if (!CardNotificationSettings.isCardTypeNotificationEnabled(CardType.LowStorage, context)) {
                        return;
                    }
                    break;
                default:
                    return;
            }

            // Each type gets a fixed title and a fixed subtitle. No values from the report are
            // filled in.
            switch (eventReport.getType()) {
                case DataPlanLimit:
                    title = context.getString(R.string.data_plan_limit_title);
                    break;
                case LowStorageAvailable:
                    title = context.getString(R.string.low_storage_available_title);
                    break;
            }
            switch (eventReport.getType()) {
                case DataPlanLimit:
                    subtitle = context.getString(R.string.data_plan_limit_subtitle);
                    break;
                case LowStorageAvailable:
                    subtitle = context.getString(R.string.low_storage_available_subtitle);
                    break;
            }

            // Events are posted under the same id as the no-connectivity card, so an event
            // notification and that card notification replace each other.
            final int ID_EVENT = ID_CARD_NO_CONNECTIVITY;

            String tickerText = subtitle;
            long when = System.currentTimeMillis();

            Intent intent = new Intent(context, mainClass);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setPackage(context.getPackageName());

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            this.notification = buildNotification(R.drawable.notif_linqus_logo, title, subtitle, tickerText,
                    pendingIntent, when, false);

            notificationManager.cancel(ID_EVENT);
            notificationManager.notify(ID_EVENT, this.notification);
        }

    }

    /**
     * Shows one notification for missing permissions, chosen by which of phone state and fine
     * location are in the array. An empty array, or an array containing neither, posts nothing.
     */
    public synchronized void notifyPermissions(String[] permissionsMissing) {

        if (permissionsMissing.length != 0) {
            String notificationTitle;
            String notificationSubject;

            // The array is copied into a list only so that contains can be used on it.
            ArrayList<String> missingPermissionsList = new ArrayList<>(Arrays.asList(permissionsMissing));

            boolean missingPhoneState = missingPermissionsList.contains(Manifest.permission.READ_PHONE_STATE);
            boolean missingLocation = missingPermissionsList.contains(Manifest.permission.ACCESS_FINE_LOCATION);

            // Both missing uses the default wording. Location alone is shown only if the
            // location-notification setting is on. Phone state alone has its own wording.
            if (missingPhoneState && missingLocation) {
                notificationTitle = context.getString(R.string.default_notification_permission_title);
                notificationSubject = ResourceUtils.getStringById(context, R.string.default_notification_permission_text)
                        .toString();
            } else if (missingLocation) {
                // just return if we do not want to show a notification
                if (!AppSettings.getInstance(context).isLocationNotification()) {
                    return;
                }

                notificationTitle = context.getString(R.string.location_notification_permission_title);
                notificationSubject = context.getString(R.string.location_notification_permission_text);
            } else if (missingPhoneState) {
                notificationTitle = context.getString(R.string.read_phone_state_permission_title);
                notificationSubject = ResourceUtils.getStringById(context,
                        R.string.read_phone_state_permission_text).toString();
            } else {
                // if not the one of the above permissions exist, return!
                return;
            }

            long when = System.currentTimeMillis();

            // Tapping opens this app's system details screen, where permissions can be granted.
            // The flags open it as a separate task that is kept out of the back stack and out of
            // recents.
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The "package:" URI names this app to the details screen.
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            this.permissionNotification = buildNotification(R.drawable.ic_launcher, notificationTitle,
                    notificationSubject, notificationSubject, pendingIntent, when, false);

            notificationManager.cancel(ID_PERMISSION);
            notificationManager.notify(ID_PERMISSION, this.permissionNotification);
        }
    }

    /**
     * Posts a notification that opens the given link with ACTION_VIEW, letting the system choose
     * the app that handles its URI scheme. The ticker is an empty string.
     */
    public synchronized void notifyProvider(String link) {
        String notificationTitle = context.getString(R.string.provider_notification_title);
        String notificationSubject = context.getString(R.string.provider_notification_text);

        long when = System.currentTimeMillis();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        this.notification = buildNotification(R.drawable.notif_linqus_logo, notificationTitle, notificationSubject, "",
                pendingIntent, when, false);

        notificationManager.cancel(ID_PROVIDER);
        notificationManager.notify(ID_PROVIDER, this.notification);
    }

    /**
     * Posts a persistent prompt for usage access. It opens the system usage-access settings, which
     * exist from API 21. Unlike the other methods it builds the notification itself, on its own
     * channel, with two action buttons.
     */
    @TargetApi(21)
    public synchronized void notifyUsageAccess() {
        String notificationTitle = context.getString(R.string.app_usage_access_notification_title);
        String notificationSubtitle = (String) ResourceUtils.getStringById(context, R.string.app_usage_access_notification_subtitle);

        long when = System.currentTimeMillis();

        // intent for opening android settings --> usage access
        Intent settingsIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        // CLEAR_TASK is set on the settings intent without NEW_TASK.
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // intent for opening the main activity
        Intent mainActivityIntent = new Intent(context, MainActivity.class);
        // The main activity receives an ACTION extra of 2 to tell this launch apart from a normal
        // start.
        mainActivityIntent.putExtra("ACTION", 2);
        mainActivityIntent.setPackage(context.getPackageName());

        // Both pending intents use the usage id as request code. Their intents target different
        // components, so they stay two separate pending intents.
        PendingIntent settingsPendingIntent = PendingIntent.getActivity(context, ID_CARD_APP_USAGE_STATS, settingsIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent mainActivityPending = PendingIntent.getActivity(context, ID_CARD_APP_USAGE_STATS, mainActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String channelName = context.getString(R.string.channel_name_usage_stats);
        String channelDescription = context.getString(R.string.channel_description_usage_stats);

        NotificationCompat.Builder builder;

        // The same channel and builder choice as buildNotification, but on the usage channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppNotifications.createChannel(notificationManager, USAGE_STATS_CHANNEL_ID, channelName, channelDescription);
            builder = new NotificationCompat.Builder(this.context, USAGE_STATS_CHANNEL_ID);
        } else {
            builder = new NotificationCompat.Builder(this.context);
        }

        builder.setTicker("");

        builder.setContentTitle(notificationTitle);
        builder.setContentText(notificationSubtitle);

        builder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(notificationTitle));
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationSubtitle));

        builder.setWhen(when);
        builder.setSmallIcon(R.drawable.ic_app_usage_toolbar_24dp);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_linqus_logo_circle_40dp));
        builder.setColor(ContextCompat.getColor(context, R.color.accent_red));
        // Ongoing and not auto-cancelled: the user cannot swipe this away, and tapping does not
        // dismiss it, so it stays until it is cancelled by its id.
        builder.setAutoCancel(false);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        builder.setOngoing(true);

        // An icon of 0 gives text-only buttons. The first opens the main activity and the second
        // opens the usage-access settings.
        builder.addAction(0, context.getString(R.string.app_usage_access_how), mainActivityPending);
        builder.addAction(0, context.getString(R.string.app_usage_access_settings), settingsPendingIntent);

        // Tapping the body does the same as the first button.
        builder.setContentIntent(mainActivityPending);

        this.notification = builder.build();

        notificationManager.cancel(ID_CARD_APP_USAGE_STATS);
        notificationManager.notify(ID_CARD_APP_USAGE_STATS, this.notification);
    }

    /**
     * Posts arbitrary title and text under the message id; tapping opens the splash activity. Text
     * doubles as the ticker.
     */
    public synchronized void notifyMessage(String title, String text) {
        long when = System.currentTimeMillis();

        Intent intent = new Intent(context, splashClass);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        this.updateNotification = buildNotification(R.drawable.ic_launcher, title, text, text, pendingIntent, when,
                false);

        notificationManager.cancel(ID_MESSAGE);
        notificationManager.notify(ID_MESSAGE, this.updateNotification);
    }

    /**
     * Removes whichever update-state notification is shown, since all four update states share one
     * id.
     */
    public void cancelUpdateNotification() {
        notificationManager.cancel(ID_UPDATE);
    }

    /**
     * Removes the permission notification if it is present; otherwise nothing happens.
     */
    public void cancelPermissionNotification() {
        notificationManager.cancel(ID_PERMISSION);
    }

    /**
     * Shared builder for all notifications except usage access. It sets title, text, ticker, time,
     * tap intent and auto-cancel, so a tap dismisses the notification. The small icon is always
     * the fixed logo, and the icon argument is used only as the large icon before Lollipop.
     */
    private Notification buildNotification(int icon, String title, String text, String ticker,
            PendingIntent pendingIntent, long when, boolean ongoing) {
        String channelName = context.getString(R.string.channel_name_general);
        String channelDescription = context.getString(R.string.channel_description_general);

        NotificationCompat.Builder builder;

        // Channels exist only from Android O. Before that, the builder is created without a
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppNotifications.createChannel(notificationManager, BASE_CHANNEL_ID, channelName, channelDescription);
            builder = new NotificationCompat.Builder(this.context, BASE_CHANNEL_ID);
        } else {
            builder = new NotificationCompat.Builder(this.context);
        }

        builder.setTicker(ticker);

        builder.setContentTitle(title);
        builder.setContentText(text);

        builder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title));
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));

        builder.setWhen(when);
        builder.setSmallIcon(R.drawable.notif_linqus_logo);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);

        // Below Lollipop the passed icon becomes the large icon; from Lollipop on, the accent
        // color is set instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), icon));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(ContextCompat.getColor(context, R.color.primary));
        }

        // The ongoing flag only adds an indeterminate progress bar; with indeterminate set, the
        // max and progress values are ignored. The notification still auto-cancels.
        if (ongoing && Build.VERSION.SDK_INT >= 14) {
            builder.setProgress(100, 1, true);
        }

        return builder.build();
    }

    /**
     * Registers or refreshes a channel, and is called before each build on O and later. Creating a
     * channel whose id already exists does not reset the importance or other settings the user has
     * changed.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void createChannel(NotificationManager notificationManager, String channelId, CharSequence name, String description) {
        // Low importance: the notification shows without sound, and the channel also turns off
        // lights and vibration.
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel notificationChannel = new NotificationChannel(channelId, name, importance);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);

        notificationChannel.setDescription(description);

        notificationManager.createNotificationChannel(notificationChannel);
    }
}

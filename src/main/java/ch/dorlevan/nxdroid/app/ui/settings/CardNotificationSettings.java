/*
 * Maps each card type to a notification flag and keeps the wall API and the app's local
 * preferences in step. setCardTypeEnabled first enables or disables the single card type on the
 * shared wall API and sends a tracking event. It then stores the same boolean in SharedPreferences
 * under a key for that type. isCardTypeNotificationEnabled reads those keys back, falling back to
 * a library-wide default, or to true, when nothing is stored. The read and write switches use the
 * same key for each type, so a new card type needs a matching case in both.
 */
package ch.dorlevan.nxdroid.app.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;

import ch.dorlevan.nxdroid.app.AppSettings;
import ch.dorlevan.nxdroid.icons.EventTracker;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.Settings;
import ch.dorlevan.nxdroid.wall.IWall;
import ch.dorlevan.nxdroid.wall.logic.CardType;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static methods and keeps no state of its own; all state lives in AppSettings and the
 * wall API.
 */
public final class CardNotificationSettings {

    /**
     * The wall update happens before the preference write, so the wall API still changes when
     * prefs is null and nothing gets saved.
     */
    public static void setCardTypeEnabled(boolean enabled, final CardType cardType, Context context) {

        applyCardTypeToWall(enabled, cardType);

        saveCardTypeNotification(enabled, cardType, context);
    }

    /**
     * Returns the stored flag for the type's key. When prefs is null or the key was never written,
     * the default applies: most types use Settings.getEnableNotificationsByDefault(),
     * TaskKillerInstalled and Survey use true, and types with no case return false.
     */
    public static boolean isCardTypeNotificationEnabled(CardType cardType, Context context) {
        boolean shouldNotify;
        AppSettings appSettings = AppSettings.getInstance(context);
        switch (cardType) {

            case DataPlanAlert:
                shouldNotify = Settings.getEnableNotificationsByDefault();
                // prefs may be null on AppSettings; then the default computed just above is
                // returned unchanged.
                if (appSettings.prefs != null) {
                    shouldNotify = appSettings.prefs.getBoolean("notifications_data_plan_limit", shouldNotify);
                }
                break;
            case DataPlanThreshold:
                shouldNotify = Settings.getEnableNotificationsByDefault();
                if (appSettings.prefs != null) {
                    shouldNotify = appSettings.prefs.getBoolean("notifications_data_plan_threshold", shouldNotify);
                }
                break;
            // PredictDataPlanUsage reads the same key as MonthlyDataUsage, so both report the same
            // stored value once either has been saved.
            case PredictDataPlanUsage:
                shouldNotify = Settings.getEnableNotificationsByDefault();
                if (appSettings.prefs != null) {
                    shouldNotify = appSettings.prefs.getBoolean("notifications_monthly_data_usage", shouldNotify);
                }
                break;
            case MonthlyDataUsage:
                shouldNotify = Settings.getEnableNotificationsByDefault();
                if (appSettings.prefs != null) {
                    shouldNotify = appSettings.prefs.getBoolean("notifications_monthly_data_usage", shouldNotify);
                }
                break;
            case WeeklyDataUsage:
                shouldNotify = Settings.getEnableNotificationsByDefault();
                if (appSettings.prefs != null) {
                    shouldNotify = appSettings.prefs.getBoolean("notifications_weekly_data_usage", shouldNotify);
                }
                break;

            case NoConnectivity:
                shouldNotify = Settings.getEnableNotificationsByDefault();
                if (appSettings.prefs != null) {
                    shouldNotify = appSettings.prefs.getBoolean("notifications_no_connectivity", shouldNotify);
                }
                break;
            case BatteryDrainage:
                shouldNotify = Settings.getEnableNotificationsByDefault();
                if (appSettings.prefs != null) {
                    shouldNotify = appSettings.prefs.getBoolean("notifications_battery_drainage", shouldNotify);
                }
                break;
            case LowStorage:
                shouldNotify = Settings.getEnableNotificationsByDefault();
                if (appSettings.prefs != null) {
                    shouldNotify = appSettings.prefs.getBoolean("notifications_low_storage_available", shouldNotify);
                }
                break;

            // Unlike the cases above, this default does not follow the library setting: with no
            // stored value, the task-killer card notifies.
            case TaskKillerInstalled:
                shouldNotify = true;
                if (appSettings.prefs != null) {
                    shouldNotify = appSettings.prefs.getBoolean("notifications_task_killer_installed", shouldNotify);
                }
                break;
            case Survey:
                shouldNotify = true;
                if (appSettings.prefs != null) {
                    shouldNotify = appSettings.prefs.getBoolean("notifications_survey", shouldNotify);
                }
                break;
            case AutoAppUpdates:
                shouldNotify = Settings.getEnableNotificationsByDefault();
                if (appSettings.prefs != null) {
                    shouldNotify = appSettings.prefs.getBoolean("notifications_auto_app_updates", shouldNotify);
                }
                break;
            // Card types without a case here never notify, whatever is stored.
            default:
                shouldNotify = false;
                break;
        }
        return shouldNotify;
    }

    /**
     * Wraps the one type in a list because the wall API takes a list, then enables or disables it.
     * It then sends an event with "Cards", the type's toString and a message saying which way it
     * went. It uses the NxDroid shared instance's wall API directly, so it needs no Context.
     */
    public static void applyCardTypeToWall(boolean enabled, final CardType cardType) {
        final List<CardType> cardTypes = new ArrayList<>();
        cardTypes.add(cardType);
        IWall server = NxDroid.sharedInstance().getWallAPI();
        if (enabled) {
            server.enableCardTypes(cardTypes);
            EventTracker.sendEvent("Cards", cardType.toString(), "Card type enabled");
        } else {
            server.disableCardTypes(cardTypes);
            EventTracker.sendEvent("Cards", cardType.toString(), "Card type disabled");
        }
    }

    /**
     * Writes enabled under the same key that isCardTypeNotificationEnabled reads for the type.
     * commit() writes synchronously on the calling thread, so the value is persisted before the
     * method returns. When prefs is null, or the type has no case, nothing is stored.
     */
    public static void saveCardTypeNotification(boolean enabled, CardType cardType, Context context) {
        AppSettings appSettings = AppSettings.getInstance(context);
        switch (cardType) {

            case DataPlanAlert:
                if (appSettings.prefs != null) {
                    SharedPreferences.Editor editor = appSettings.prefs.edit();
                    editor.putBoolean("notifications_data_plan_limit",
                            enabled);
                    editor.commit();
                }
                break;
            case DataPlanThreshold:
                if (appSettings.prefs != null) {
                    SharedPreferences.Editor editor = appSettings.prefs.edit();
                    editor.putBoolean("notifications_data_plan_threshold",
                            enabled);
                    editor.commit();
                }
                break;
            // Saving this type overwrites the monthly-usage key, the same one MonthlyDataUsage
            // uses.
            case PredictDataPlanUsage:
                if (appSettings.prefs != null) {
                    SharedPreferences.Editor editor = appSettings.prefs.edit();
                    editor.putBoolean("notifications_monthly_data_usage",
                            enabled);
                    editor.commit();
                }
                break;
            case MonthlyDataUsage:
                if (appSettings.prefs != null) {
                    SharedPreferences.Editor editor = appSettings.prefs.edit();
                    editor.putBoolean("notifications_monthly_data_usage",
                            enabled);
                    editor.commit();
                }
                break;
            case WeeklyDataUsage:
                if (appSettings.prefs != null) {
                    SharedPreferences.Editor editor = appSettings.prefs.edit();
                    editor.putBoolean("notifications_weekly_data_usage",
                            enabled);
                    editor.commit();
                }
                break;
            case NoConnectivity:
                if (appSettings.prefs != null) {
                    SharedPreferences.Editor editor = appSettings.prefs.edit();
                    editor.putBoolean("notifications_no_connectivity",
                            enabled);
                    editor.commit();
                }
                break;
            case BatteryDrainage:
                if (appSettings.prefs != null) {
                    SharedPreferences.Editor editor = appSettings.prefs.edit();
                    editor.putBoolean("notifications_battery_drainage",
                            enabled);
                    editor.commit();
                }
                break;
            case LowStorage:
                if (appSettings.prefs != null) {
                    SharedPreferences.Editor editor = appSettings.prefs.edit();
                    editor.putBoolean("notifications_low_storage_available",
                            enabled);
                    editor.commit();
                }
                break;

            case TaskKillerInstalled:
                if (appSettings.prefs != null) {
                    SharedPreferences.Editor editor = appSettings.prefs.edit();
                    editor.putBoolean("notifications_task_killer_installed",
                            enabled);
                    editor.commit();
                }
                break;
            case Survey:
                if (appSettings.prefs != null) {
                    SharedPreferences.Editor editor = appSettings.prefs.edit();
                    editor.putBoolean("notifications_survey",
                            enabled);
                    editor.commit();
                }
                break;
            case AutoAppUpdates:
                if (appSettings.prefs != null) {
                    SharedPreferences.Editor editor = appSettings.prefs.edit();
                    editor.putBoolean("notifications_auto_app_updates",
                            enabled);
                    editor.commit();
                }
                break;
            // Other card types are not persisted, and the read side returns false for them.
            default:
                break;
        }
    }

}

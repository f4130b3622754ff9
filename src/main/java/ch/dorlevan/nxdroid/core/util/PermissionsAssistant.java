/*
 * Keeps watching for the read-phone-state and fine-location permissions until both are granted.
 * scheduleChecks arms a repeating check alarm (request code 500000) and scheduleAlarm a one-shot
 * notify alarm (500001). PermissionAlarmReceiver handles both on a single worker thread: a check
 * re-reads the granted permissions, and a notify publishes the missing ones to the permission
 * subscriber and re-arms itself NotifyAPI23PermissionsHours later. Each granted permission
 * switches the location source through onPermissionResult, and once hasAllPermissions holds,
 * cancelAlarms removes both alarms by rebuilding PendingIntents that match.
 */
package ch.dorlevan.nxdroid.core.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.util.DateFormats;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class PermissionsAssistant {

    public NxCore core;

    private AlarmManager alarmManager;

    /**
     * One worker thread runs location switches and alarm handling in the order they are submitted.
     */
    Executor executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r);
        }
    });

    public PermissionsAssistant(NxCore core) {
        this.core = core;
        alarmManager = (AlarmManager) core.context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Same action, package and request code give a matching PendingIntent, so FLAG_UPDATE_CURRENT
     * reuses it and a new alarm replaces the old one; cancelAlarms depends on these codes.
     */
    private static PendingIntent createBroadcast(String action, int requestCode, Context context) {
        Intent i = new Intent(action);
        i.setPackage(context.getPackageName());

        return PendingIntent.getBroadcast(context, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * RTC does not wake the device; first check about 60 s from now, then roughly every 60 s,
     * batched at the system's discretion.
     */
    public final void scheduleChecks() {
        PendingIntent p = createBroadcast("ch.dorlevan.nxdroid.checkpermissionaction", 500000, core.context);
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + 60000L, 60000L, p);
    }

    public final synchronized void onPermissionResult(int kind) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // readPhoneState selects fused location, location selects standard location; any
                // other kind queues a task that does nothing.
                switch (kind) {
                    case PermissionKind.readPhoneState:
                        final NxCore nxCore = NxCore.getInstance();
                        nxCore.switchToFusedLocation();
                        break;
                    case PermissionKind.location:

                        NxCore.getInstance().switchToStandardLocation();
                        break;
                }
            }
        });

        // Runs on the caller's thread at once, before the queued switch has necessarily run.
        if (hasAllPermissions()) {
            cancelAlarms();
        }
    }

    /**
     * Request code 500001 with the notify action matches cancelAlarms, and calling again replaces
     * the pending notify alarm.
     */
    public final void scheduleAlarm(String actionIndicator, long alarmTime, Context context) {
        PendingIntent p = createBroadcast(actionIndicator, 500001, context);
        alarmManager.set(AlarmManager.RTC, alarmTime, p);
    }

    synchronized final void requestPermissions(String[] permissions) {
        core.subscribers.permissionSubscriber.publish(permissions);
    }

    /**
     * Each granted permission is reported on its own; with both granted, both switches are queued,
     * fused location first, then standard.
     */
    public final void checkPermissions() {
        if (PermissionChecks.hasReadPhoneStatePermission(core.context)) {
            core.appContext.logger.log("ReadPhoneState granted");
            onPermissionResult(PermissionKind.readPhoneState);
        }

        if (PermissionChecks.hasFineLocationPermission(core.context)) {
            core.appContext.logger.log("Location granted");
            onPermissionResult(PermissionKind.location);
        }
    }

    public final boolean hasAllPermissions() {
        return PermissionChecks.hasReadPhoneStatePermission(core.context) &&
                PermissionChecks.hasFineLocationPermission(core.context);
    }

    public final class PermissionAlarmReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, Intent intent) {
            if (intent == null || !context.getPackageName().equals(intent.getPackage())) {
                return;
            }

            final String action = intent.getAction();

            // Without an action, core, context or executor there is nothing to act on, so the
            // broadcast is dropped.
            if (action == null || core == null || core.context == null || executor == null) {
                return;
            }

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (action.equals("ch.dorlevan.nxdroid.checkpermissionaction")) {
                        if (core.appContext != null) {
                            core.appContext.logger.log("PermissionAssistant: " + "Check Alarm reached");
                        }
                        checkPermissions();
                    } else if (action.equals("ch.dorlevan.nxdroid.notififypermissionaction")) {
                        // The notify branch only acts while a permission is missing: it requests
                        // exactly the absent ones and re-arms the next reminder.
                        if (!hasAllPermissions()) {
                            ArrayList<String> missingPermissions = new ArrayList<>();
                            if (!PermissionChecks.hasReadPhoneStatePermission(core.context)) {
                                missingPermissions.add("android.permission.READ_PHONE_STATE");
                            }
                            if (!PermissionChecks.hasFineLocationPermission(core.context)) {
                                missingPermissions.add("android.permission.ACCESS_FINE_LOCATION");
                            }
                            if (missingPermissions.isEmpty()) {
                                missingPermissions = null;
                            }
                            if (missingPermissions != null && missingPermissions.size() > 0) {
                                requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]));
                            }

                            // The 60L factors keep the product in long, e.g. 24 hours gives 24 × 3
                            // 600 000 = 86 400 000 ms without int overflow.
                            long timeToSched = System.currentTimeMillis() + (NxConfig.NotifyAPI23PermissionsHours * 60L * 60L * 1000L);
                            SettingsStore.resetPermissionNotificationTimestamp();
                            scheduleAlarm("ch.dorlevan.nxdroid.notififypermissionaction", timeToSched, core.context);
                            SimpleDateFormat format = DateFormats.createFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
                            if (core.appContext != null) {
                                core.appContext.logger.log("PermissionAssistant: " + "notify permissions alert. Next scheduled at: " + format.format(new Date(timeToSched)));
                            }
                        }
                    }

                    // After either branch, alarms stop as soon as both permissions are present.
                    if (hasAllPermissions()) {
                        cancelAlarms();
                        if (core.appContext != null) {
                            core.appContext.logger.log("PermissionAssistant: " + "all permissions granted. Cancel all scheduled alarms");
                        }
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the intents exactly as createBroadcast does (action, package, request code) so the
     * lookups find the scheduled alarms; FLAG_NO_CREATE returns null when one was never set.
     */
    public final void cancelAlarms() {
        if (core == null || core.context == null || alarmManager == null) return;

        Intent intentCheck = new Intent("ch.dorlevan.nxdroid.checkpermissionaction");
        intentCheck.setPackage(core.context.getPackageName());
        Intent intentNotify = new Intent("ch.dorlevan.nxdroid.notififypermissionaction");
        intentNotify.setPackage(core.context.getPackageName());

        PendingIntent pCheck = PendingIntent.getBroadcast(core.context, 500000, intentCheck,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent pNotify = PendingIntent.getBroadcast(core.context, 500001, intentNotify,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_CANCEL_CURRENT);

        if (pCheck != null) {
            alarmManager.cancel(pCheck);
        }

        if (pNotify != null) {
            alarmManager.cancel(pNotify);
        }
    }

    /**
     * Int constants 1 to 4, each one above the previous; values() returns a clone so callers
     * cannot change the shared array.
     */
    public static final class PermissionKind {
        public static final int readPhoneState = 1;
        public static final int location = readPhoneState + 1;
        public static final int extraKind = location + 1;
        public static final int lastKind = extraKind + 1;

        private static final int[] kinds = new int[]{readPhoneState, location, extraKind, lastKind};

        public static int[] values() {
            return kinds.clone();
        }

        protected PermissionKind() {
        }
    }
}

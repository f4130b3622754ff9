/*
 * Runs a time-limited diagnostic logging mode: applySettings turns file logging and the cache
 * manager on or off, then, if either is on, arms an exact wake-up alarm that many seconds ahead.
 * The expiry moment is persisted in SettingsStore, so the constructor can pick up where a previous
 * run stopped. When the alarm broadcast reaches the inner receiver, the single worker thread
 * switches both logs off while holding the instance lock, the same lock applySettings takes. The
 * receiver field holds the one receiver registered at a time, and it is cleared when logging
 * stops.
 */
package ch.dorlevan.nxdroid.core.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.util.DateFormats;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class DiagnosticLog {
    DiagnosticLogBroadcastReceiver receiver;

    /**
     * Single worker thread so the expiry shutdown runs off the broadcast thread and never overlaps
     * itself.
     */
    Executor executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r);
        }
    });

    private AlarmManager alarmManager;

    private Context context;
    NxCore core;
    private Calendar calendar;
    private SimpleDateFormat dateFormat;

    public DiagnosticLog(Context context) {
        this.context = context;

        this.core = NxCore.getInstance();
        this.calendar = Calendar.getInstance();
        this.dateFormat = DateFormats.createFormat("HH:mm:ss dd-MM-yyyy", Locale.US);

        alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);

        // Debug logs still on at level 2: drop them if already expired, otherwise re-arm the expiry alarm
        if (SettingsStore.getDebugLogLevel() == 2 && SettingsStore.getDebugLogs()) {
            // On level 2 with logs still on: if the stored end is past, logs are dropped;
            // otherwise the alarm is re-armed for the remainder, e.g. end 30 500 ms away gives
            // logSeconds 30, because integer division drops the 500 ms.
            if (SettingsStore.getDiagnosticLogEndsAtTime() < System.currentTimeMillis()) {
                SettingsStore.setDebugLogs(false);
            } else {
                long logSeconds = (SettingsStore.getDiagnosticLogEndsAtTime() - System.currentTimeMillis()) / 1000;
                scheduleExpiry(logSeconds, context);
            }
        }
    }

    /**
     * Turns a duration into an absolute end time, persists it, swaps in a fresh receiver and sets
     * the alarm; request code 1 with this action and package must match what applySettings builds
     * to cancel it.
     */
    private void scheduleExpiry(long logSeconds, Context context) {
        long date = System.currentTimeMillis() + logSeconds * 1000;
        SettingsStore.setDiagnosticLogEndsAtTime(date);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.swissmobilitysolutions.scheduledtimecompleted");
        // Unregistering the previous receiver first keeps a single registration, so one alarm
        // never triggers two shutdowns.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
        receiver = new DiagnosticLogBroadcastReceiver();
        context.registerReceiver(receiver, filter);

        Intent i = new Intent("com.swissmobilitysolutions.scheduledtimecompleted");
        i.setPackage(context.getPackageName());

        // FLAG_UPDATE_CURRENT reuses the matching PendingIntent, so setting the alarm again
        // replaces the earlier one instead of adding a second.
        PendingIntent p = PendingIntent.getBroadcast(context, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // From API 19 plain set may be deferred by the system, so setExact keeps the expiry on
        // time.
        if (Build.VERSION.SDK_INT >= 19) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, date, p);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, date, p);
        }

        calendar.setTimeInMillis(date);
        core.appContext.logger.log("Debug logs enabled " + " --- Expiration time: " + dateFormat.format(calendar.getTime()));
    }

    /**
     * Synchronized with the receiver's shutdown task so a user change and an expiry cannot
     * interleave.
     */
    public synchronized void applySettings(boolean activityLog, boolean locationDebugLog) {
        if (activityLog) {
            core.appContext.setFileLoggingEnabled(true);
        } else {
            core.appContext.setFileLoggingEnabled(false);
        }

        if (locationDebugLog) {
            core.cacheManager.setEnabled(true);
        } else {
            core.cacheManager.setEnabled(false);
        }

        // FLAG_NO_CREATE yields null when no alarm PendingIntent exists, so cancel only runs when
        // one was created earlier.
        if (alarmManager != null) {
            Intent intent = new Intent("com.swissmobilitysolutions.scheduledtimecompleted");
            intent.setPackage(context.getPackageName());

            PendingIntent p = PendingIntent.getBroadcast(context, 1, intent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_CANCEL_CURRENT);

            if (p != null) {
                alarmManager.cancel(p);
            }
        }

        // Any log on restarts the full window from getDiagnosticLogSeconds; both off leaves no
        // alarm, so the receiver is dropped too.
        if (activityLog || locationDebugLog) {
            scheduleExpiry(SettingsStore.getDiagnosticLogSeconds(), this.context);
        } else {
            if (receiver != null) {
                this.context.unregisterReceiver(receiver);
                receiver = null;
            }
        }
    }

    public class DiagnosticLogBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores null intents and broadcasts not addressed to this package.
            if (intent == null || !context.getPackageName().equals(intent.getPackage())) {
                return;
            }

            String action = intent.getAction();

            if (action.equals("com.swissmobilitysolutions.scheduledtimecompleted")) {
                core.appContext.logger.log("DiagnosticLog disabled --- Time expired");

                // The shutdown goes to the worker thread and takes the instance lock so it cannot
                // run in the middle of applySettings.
                if (executor != null) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (DiagnosticLog.this) {
                                SettingsStore.setDebugLogs(false);
                                applySettings(false, false);
                                receiver = null;
                            }
                        }
                    });
                }
            }
        }
    }
}

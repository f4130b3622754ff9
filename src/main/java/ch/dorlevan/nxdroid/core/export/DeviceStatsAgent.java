/*
 * Rolls raw device-stat samples up into short-interval digests and hourly digests through
 * statsDigester. The constructor registers for background-monitoring callbacks, then runs a
 * catch-up pass on the scheduler's pool. That pass digests every missed minute window (at most
 * three days back), then every missed hour window (at most 93 days back), purges expired rows, and
 * finally schedules the recurring digest task. The running flag is seeded from isPassiveModule and
 * toggled by the callbacks; it gates the recurring work. reportEvent is the entry point the
 * runnables use to push GeneralEvents into bufferStore.
 */
package ch.dorlevan.nxdroid.core.export;

import android.os.SystemClock;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.event.GeneralEvent;
import ch.dorlevan.nxdroid.core.event.GeneralEventType;
import ch.dorlevan.nxdroid.core.persistence.entities.DeviceStats;
import ch.dorlevan.nxdroid.core.persistence.entities.HourlyDeviceStats;
import ch.dorlevan.nxdroid.core.persistence.entities.SecondsDeviceStats;
import ch.dorlevan.nxdroid.core.subscribers.BackgroundMonitoringSubscriber;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DeviceStatsAgent implements BackgroundMonitoringSubscriber.Listener {
    public NxCore core;
    public AtomicBoolean running;
    /**
     * One hour in milliseconds, exposed only through getRetentionPeriod; fallbackPeriod has the
     * same value.
     */
    private static int retentionPeriod = 60 * 60 * 1000;
    private static int fallbackPeriod = 60 * 60 * 1000;
    /**
     * 30 * 4 * 1000 = 120,000 ms, so each "minute" digest window spans two minutes of wall-clock
     * time.
     */
    static int minutePeriod = 30 * 4 * 1000;
    static int hourPeriod = 60 * 60 * 1000;
    public Scheduler scheduler;

    /**
     * Owns the thread pool and the futures of the recurring tasks, so they can be cancelled
     * together.
     */
    public final class Scheduler {
        ScheduledExecutorService executor;

        ScheduledFuture<?> digestTask = null;
        public ScheduledFuture<?> minuteTask = null;
        public ScheduledFuture<?> hourTask = null;
        /**
         * Start of the last hour that triggered an hourly digest; the recurring task compares it
         * with the current hour to detect a boundary crossing.
         */
        long lastHourStart = 0;

        Scheduler() {
            // Make sure that all tasks come from this thread pool
            executor = Executors.newScheduledThreadPool(3,
                    new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            return new Thread(r);
                        }
                    });

            // Floors the current time to the hour, for example 10:37 to 10:00. The first scheduled
            // hourly digest therefore happens only after the next hour boundary.
            lastHourStart = System.currentTimeMillis() / hourPeriod * hourPeriod;
        }

        /**
         * cancel(false) stops future runs but lets an invocation already in progress finish.
         */
        void cancelTask(ScheduledFuture<?> task) {
            if (task != null)
                task.cancel(false); // false: Don't cancel running tasks
        }

        /**
         * Aligns the first run to the next multiple of period since the epoch (UTC), then repeats
         * at a fixed rate. For example, with period 120,000 and now 1,000,050,000, nextRun is
         * 1,000,080,000 and the delay is 30,000 ms.
         */
        public final ScheduledFuture<?> scheduleTask(ScheduledFuture<?> task,
                                                     long period,
                                                     String taskName,
                                                     Runnable runnable) {
            long currentTime = System.currentTimeMillis();
            long nextRun = (currentTime / period) * period + period;
            long initialDelay = nextRun - currentTime;
            if (initialDelay < 0)
                initialDelay = 0;

            long totalSeconds = initialDelay / 1000;
            long minutes = totalSeconds / 60;
            long seconds = totalSeconds - (minutes * 60);

            String message = String.format(Locale.US,
                    "%s scheduled at %d minutes and %d seconds",
                    taskName, minutes, seconds);

            // A non-null task is returned unchanged and nothing new is scheduled, so calling again
            // with the stored future cannot start a second copy.
            if (task != null) {
                message = "WARNING! " + taskName + " still created and running";
            } else {
                task = executor.scheduleAtFixedRate(runnable, initialDelay,
                        period, TimeUnit.MILLISECONDS);
            }

            return task;
        }

        /**
         * Cancels and clears only the hour and minute futures; digestTask is cancelled separately
         * in finalize.
         */
        public final void cancelAll() {
            cancelTask(hourTask);
            this.hourTask = null;

            cancelTask(minuteTask);
            this.minuteTask = null;
        }
    }

    /**
     * The catch-up and scheduling work runs asynchronously, so the constructor returns before any
     * digest exists.
     */
    public DeviceStatsAgent() {
        scheduler = new Scheduler();

        core = NxCore.getInstance();
        // Starts as running when the passive module setting is on; the background-monitoring
        // callbacks change it afterwards.
        this.running = new AtomicBoolean(SettingsStore.isPassiveModule());

        // Listen to the subscriber that monitors if the app is running, so
        // that we don't run in the background
        core.subscribers.backgroundMonitoringSubscriber.addListener(this);

        // Execute on a separate thread
        scheduler.executor.execute(new Runnable() {
            @Override
            public void run() {
                // A single now is used for both catch-up loops, so both stop at the same instant
                // even if digesting takes a while.
                long now = System.currentTimeMillis();

                // Resume digesting from the last digested minute, or from the
                // oldest raw sample; at most the last three days are digested
                Long lastTimeRan = null;
                // The cast requires findAll to return a LinkedList. The last element is taken as
                // the newest digest, which assumes results ordered by ascending timestamp.
                LinkedList<DeviceStats> minutes = (LinkedList<DeviceStats>)
                        NxCore.getInstance().coreTasks.deviceStatsDaos.deviceStats.findAll();
                if (minutes.size() > 0) {
                    lastTimeRan = minutes.get(minutes.size() - 1).getTimestamp();
                }

                if (lastTimeRan == null) {
                    LinkedList<SecondsDeviceStats> origMinutes = (LinkedList<SecondsDeviceStats>)
                            NxCore.getInstance().coreTasks.deviceStatsDaos.secondsDeviceStats.findAll();
                    if (origMinutes.size() > 0) {
                        // With no minute digests yet, catch-up starts from the first raw sample,
                        // taken as the oldest one.
                        lastTimeRan = origMinutes.get(0).getTimestamp();
                    }
                }
                if (lastTimeRan != null) {
                    // Snap to the desired interval
                    lastTimeRan = (lastTimeRan / minutePeriod) * minutePeriod;

                    // For example, a start snapped to 10:00 and now at 10:07:10 gives finalMinute
                    // 10:06, so windows ending at 10:00, 10:02, 10:04 and 10:06 are digested.
                    long finalMinute = (now / minutePeriod) * minutePeriod;
                    long startMinute = lastTimeRan;
                    // Three days is 259,200,000 ms, which limits the loop to at most 2,161 windows
                    // of 120,000 ms.
                    long threeDaysAgo = finalMinute - 3L * 24 * 60 * 60 * 1000;
                    if (startMinute < threeDaysAgo) {
                        startMinute = threeDaysAgo;
                    }

                    // The loop is inclusive at both ends, and it begins at the newest existing
                    // digest, so that window is rolled up again. Each digestMinute(start) covers
                    // the window ending at start.
                    for (long start = startMinute;
                         start <= finalMinute;
                         start += minutePeriod) {
                        digestMinute(start);
                    }
                }

                // Determine the last digested hour
                Long lastHour = null;
                LinkedList<HourlyDeviceStats> hours = (LinkedList<HourlyDeviceStats>)
                        NxCore.getInstance().coreTasks.deviceStatsDaos.hourlyDeviceStats.findAll();
                if (hours.size() > 0)
                    lastHour = hours.get(hours.size() - 1).getTimestamp();

                // This fallback reads the minute digests after the catch-up above, so it also sees
                // the rows just produced.
                if (lastHour == null) {
                    LinkedList<DeviceStats> origHours = (LinkedList<DeviceStats>)
                            NxCore.getInstance().coreTasks.deviceStatsDaos.deviceStats.findAll();
                    if (origHours.size() > 0)
                        lastHour = origHours.get(0).getTimestamp();
                }
                if (lastHour != null) {
                    // Snap to the desired interval
                    lastHour = (lastHour / hourPeriod) * hourPeriod;

                    long finalHour = (now / hourPeriod) * hourPeriod;
                    long startHour = lastHour;
                    // The clamp is 3 * 31 days = 8,035,200,000 ms, so at most 93 days of hours are
                    // re-digested.
                    long fourMonthsAgo = finalHour - 3L * 31 * 24 * 60 * 60 * 1000;
                    if (startHour < fourMonthsAgo) {
                        startHour = fourMonthsAgo;
                    }

                    for (long start = startHour;
                         start <= finalHour;
                         start += hourPeriod) {
                        digestHour(start);
                    }
                }

                // Delete expired entries
                long cutoff = (System.currentTimeMillis() / 1000) * 1000;
                // The cutoff is the current time floored to whole seconds; what counts as expired
                // is decided by purgeExpired.
                core.persistence.statsDigester.purgeExpired(cutoff);

                // Scheduled only after catch-up completes, so recurring ticks never overlap the
                // catch-up loops. The future is stored so finalize can cancel it.
                scheduler.digestTask = scheduler.scheduleTask(
                        scheduler.digestTask, minutePeriod, "DigestByMinute", new Runnable() {
                            @Override
                            public void run() {
                                // While not running the tick does nothing, and this task does not
                                // go back later for the windows it skipped.
                                if (running.get()) {
                                    core.cacheManager.beginEvent("DeviceStatsAgent.DigestToMinutes");
                                    // digestMinute snaps down, so this rolls up the two-minute
                                    // window ending at the boundary just passed.
                                    digestMinute(System.currentTimeMillis());
                                    core.cacheManager.endEvent("DeviceStatsAgent.DigestToMinutes");

                                    // If the hour has changed, we also digest one
                                    // more time to hours
                                    long now = System.currentTimeMillis();
                                    long hourStart = (now / hourPeriod) * hourPeriod;
                                    boolean digestHours = false;
                                    // lastHourStart is updated only while running. After a pause,
                                    // one tick digests only the most recent hour, not every hour
                                    // missed.
                                    if (hourStart > scheduler.lastHourStart) {
                                        digestHours = true;
                                        scheduler.lastHourStart = hourStart;
                                    }

                                    if (digestHours) {
                                        core.cacheManager.beginEvent("DeviceStatsAgent.DigestToHours");
                                        // Digest the last entries
                                        digestHour(System.currentTimeMillis());
                                        core.cacheManager.endEvent("DeviceStatsAgent.DigestToHours");
                                    }
                                }
                            }
                        });

            }
        });
    }

    /**
     * Cancels all three scheduled futures when the agent is garbage-collected; invocations already
     * running still finish.
     */
    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
        scheduler.cancelTask(scheduler.digestTask);
        scheduler.digestTask = null;
        scheduler.cancelAll();
    }

    public static int getRetentionPeriod() {
        return retentionPeriod;
    }

    public static int getFallbackPeriod() {
        return fallbackPeriod;
    }

    /**
     * Snaps down to a 120,000 ms boundary and rolls up the window before it. For example, 10:05:30
     * UTC snaps to 10:04:00, giving the window 10:02:00 to 10:04:00.
     */
    final void digestMinute(long timestamp) {
        timestamp = (timestamp / minutePeriod) * minutePeriod;

        // Digest the minute period ending at the snapped timestamp
        Date start = new Date(timestamp - minutePeriod);
        Date end = new Date(timestamp);
        core.persistence.statsDigester.rollUpMinutes(start, end);
    }

    /**
     * Snaps down to the hour and rolls up the preceding hour. For example, 10:37 gives the window
     * 09:00 to 10:00.
     */
    final void digestHour(long timestamp) {
        timestamp = (timestamp / hourPeriod) * hourPeriod;

        // Digest the hour period ending at the snapped timestamp
        Date start = new Date(timestamp - hourPeriod);
        Date end = new Date(timestamp);
        core.persistence.statsDigester.rollUpHours(start, end);
    }

    /**
     * Reuses GeneralEvent's time fields as carriers. startTime holds the measured value (the
     * traffic count) and endTime holds the configured plan size, while the event time is
     * elapsedRealtime.
     */
    final void reportEvent(GeneralEventType type, long value) {
        LinkedList<GeneralEvent> memoryEvents = new LinkedList<>();

        GeneralEvent s = new GeneralEvent(SystemClock.elapsedRealtime(), type);
        s.startTime = value;
        s.endTime = SettingsStore.getDataPlan();
        memoryEvents.add(s);

        // A fresh one-element list is handed over on each call.
        core.bufferStore.addWifiEntries(memoryEvents);
    }

    /*
                BackgroundMonitoringSubscriber.Listener
             */
    @Override
    public final void onBackgroundMonitoringStarted() {
        // Re-enables the recurring digest ticks; onBackgroundMonitoringStopped clears the same
        // flag.
        running.set(true);
    }

    @Override
    public final void onBackgroundMonitoringStopped() {
        // Keep a flag so the updates don't need to happen
        running.set(false);
    }

}

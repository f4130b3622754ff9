package ch.dorlevan.util;

import android.os.SystemClock;

import ch.dorlevan.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A wrapper for {@link ch.dorlevan.util.SntpClient}
 */
public class SntpTimeClient {

    /** private constructor for singleton pattern. */
    private SntpTimeClient() {
    }

    /**
     * Returns a singleton instance of SntpTimeClient object.
     * @return an sntp time client.
     */
    public static SntpTimeClient getInstance() {
        synchronized (SntpTimeClient.class) {
            if (instance == null) {
                instance = new SntpTimeClient();
            }
        }
        return instance;
    }

    private static SntpTimeClient instance = null;

    /** The time server asked; the system property sntp.server points it elsewhere (the tests: this machine). */
    public static String timeServer = System.getProperty("sntp.server", "pool.ntp.org");

    /**
     * @return current time syncronized with {@link #syncTime(Logger)}.
     */
    public final long getCurrentTime() {
        // Server time at the last response plus the monotonic time since then. Before any
        // successful sync both fields are 0, so this returns the time since boot.
        synchronized (timeLock) {
            return syncedNtpTime + SystemClock.elapsedRealtime() - syncedResponseTicks;
        }
    }


    private final SimpleDateFormat dateFormat = DateFormats.createFormat("yy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Synchronizes this client with the pool.ntp.org time server.
     * Requires the android.permission.INTERNET permission.
     * @param logger a {@link Logger} for logging.
     * @param tick an interval to request sntp server less frequently.
     * Return existing synced time if tick value hasn't reached.
     * @return an {@link boolean} false if it isn't able to sync.
     */
    public synchronized boolean syncTime(Logger logger, long tick) {
        final long ticks = SystemClock.elapsedRealtime();
        // lastSyncRealtime is 0 before the first success and after a failure, so those cases
        // always send a request. Otherwise a success within tick ms is reused.
        if (lastSyncRealtime != 0 && (ticks - lastSyncRealtime) <= tick) {
            return true;
        }

        boolean syncSuccess = sntpClient.requestTime(timeServer);
        if (syncSuccess) {
            // Taken before the request, so the interval counts from when the request started.
            lastSyncRealtime = ticks;
            synchronized (timeLock) {
                syncedNtpTime = sntpClient.ntpTime;
                syncedResponseTicks = sntpClient.responseTicks;
            }
            this.synced = true;
            if (logger != null) {
                // dateFormat is used only inside this synchronized method, so calls never overlap.
                logger.log("[#SNtpTimeClient] " + timeServer + " request success. Timestamp: " + dateFormat.format(new Date(sntpClient.ntpTime + SystemClock.elapsedRealtime() - sntpClient.responseTicks)));
            }
        } else {
            lastSyncRealtime = 0;
            if (logger != null) {
                logger.log("[# SNtpTimeClient] " + "pool.ntp.org request fail.");
            }
        }
        return syncSuccess;
    }

    /**
     * Default interval between time server requests, in milliseconds.
     */
    private static final long TICK = 3600000L;

    /**
     * TICK is 3600000 ms, which is one hour.
     */
    public synchronized boolean syncTime(Logger logger) {
        return syncTime(logger, TICK);
    }

    // Private Fields
    private long lastSyncRealtime;
    public boolean synced = false;
    private final SntpClient sntpClient = new SntpClient();
    private final Object timeLock = new Object();
    private long syncedNtpTime;
    private long syncedResponseTicks;
}

/*
 * Names the persisted settings the wall reads and writes, mostly timestamps and periods in
 * milliseconds, together with the defaults returned before a value is stored.
 */
package ch.dorlevan.nxdroid.wall.persistence;

public interface SettingsStore
{
    /**
     * A null IMSI default means no IMSI has been recorded yet.
     */
    public static final String DEFAULT_IMSI = null;
    //Weekly Usage Timestamp.
    public static final Long DEFAULT_WEEKLY_USAGE_TIMESTAMP = -1L;
    /**
     * A default of -1 marks a timestamp that has not been set yet; the weekly most-used-app logic
     * tests for -1 to decide whether to set its first deadline.
     */
    public static final Long DEFAULT_LAST_MONTH = -1L;
    public static final Long DEFAULT_UNSET_TIMESTAMP = -1L;
    public static final Long DEFAULT_MOST_WEEKLY_APP_TIMESTAMP = -1L;
    public static final Long DEFAULT_MOST_MONTHLY_APP_TIMESTAMP = -1L;
    public static final Long DEFAULT_PROCESS_SAVED = -1L;
    public static final Boolean DEFAULT_FIRST_TIME_SPEED_TEST = false;
    /**
     * One day: 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    public static final Long DEFAULT_PERIOD_MS = 1 * 24 * 60 * 60 * 1000L;
    /**
     * Shares the -1 unset value rather than having its own.
     */
    public static final Long DEFAULT_PREDICT_USAGE_TIMESTAMP = DEFAULT_UNSET_TIMESTAMP;

    void setWeeklyUsageTimestamp(long timestamp);

    long getWeeklyUsageTimestamp();

    void setLastMonth(long lastMonth);

    long getLastMonth();

    /**
     * The most-used-app timestamps use boxed Long in both getters and setters, while the other
     * timestamps use primitive long.
     */
    Long getMostWeeklyAppTimestamp();

    Long getMostMonthlyAppTimestamp();

    void setMostMonthlyAppTimestamp(Long timestamp);

    void setMostWeeklyAppTimestamp(Long timestamp);

    void setProcessSaved(long size);

    long getProcessSaved();

    void setPlayStoreForegroundTimestamp(long timestamp);

    void setPlayStoreBackgroundBytes(long value);

    long getPlayStoreForegroundTimestamp();

    long getPlayStoreBackgroundBytes();

    void setFirstTimeSpeedTest(boolean value);

    boolean isFirstTimeSpeedTest();

    void setPredictUsageTimestamp(long value);

    long getPredictUsageTimestamp();

    void setPredictUsageCountDays(int value);

    int getPredictUsageCountDays();

    void setLastImsi(final String imsi);

    String getLastImsi();

    long getPurgePeriod();

    long getPurgeTimestamp();

    void setPurgeTimestamp(long time);

    int getPurgeThreshold();

    void setKillersTimestamp(long time);

    long getKillersTimestamp();

    long getKillersPeriod();

    /**
     * Declared alongside the stored settings, but the implementation shown computes a new value on
     * each call.
     */
    long getRandomOffset();

    void setKillersEventsTimestamp(long timestamp);

    long getKillersEventsTimestamp();

    void setNoConnectivityCheckTime(long time);

    long getNoConnectivityCheckTime();

    boolean isDontShowCardsAgain();

    /**
     * Takes no argument, so through this interface the flag can be set but never cleared.
     */
    void setDontShowCardsAgain();


}

/*
 * Settings store that reads mock values first and falls back to the shared-preferences settings of
 * the superclass. The four protected read methods look up the same key in the mock manager and
 * call the superclass only when the manager returns null, so the public getters see any mocked
 * value. Most setters write into the mock manager under the keys their getters read. Purge and
 * task-killer figures are read from the manager's config object instead of by key. The killers
 * timestamp is the one value written through the superclass's saveLong.
 */
package ch.dorlevan.nxdroid.wall.accessors.mock;

import android.content.Context;

import ch.dorlevan.nxdroid.wall.mock.MockManager;
import ch.dorlevan.nxdroid.wall.persistence.SettingsStore;
import ch.dorlevan.nxdroid.wall.persistence.SharedPreferencesSettings;

public final class PreferencesStore extends SharedPreferencesSettings implements SettingsStore {
    /**
     * Mock manager that is consulted before preferences and receives most writes; its config field
     * also carries the purge and task-killer values.
     */
    private MockManager settings;

    /**
     * The context goes to the superclass, which serves the fallback reads.
     */
    public PreferencesStore(MockManager mockManager, Context context) {
        super(context);
        this.settings = mockManager;
    }

    /**
     * A non-null mock value wins over the preference. A null falls through to the superclass with
     * defaultValue, and a mock value of another type raises ClassCastException. readInt, readLong
     * and readString follow the same order.
     */
    @Override
    protected final boolean readBoolean(String key, boolean defaultValue) {
        Boolean bool = (Boolean) this.settings.getValue(key);
        if (bool == null) {
            bool = super.readBoolean(key, defaultValue);
        }
        return bool;
    }

    @Override
    protected final int readInt(String key, int defaultValue) {
        Integer num = (Integer) this.settings.getValue(key);
        if (num == null) {
            num = super.readInt(key, defaultValue);
        }
        return num;
    }

    @Override
    protected final long readLong(String key, long defaultValue) {
        Long l = (Long) this.settings.getValue(key);
        if (l == null) {
            l = super.readLong(key, defaultValue);
        }
        return l;
    }

    @Override
    protected final String readString(String key, String defaultValue) {
        String str3 = (String) this.settings.getValue(key);
        if (str3 == null) {
            str3 = super.readString(key, defaultValue);
        }
        return str3;
    }

    /**
     * The setters below store boxed values in the mock manager, where they shadow the preference
     * of the same key on later reads.
     */
    @Override
    public final void setFirstTimeSpeedTest(boolean value) {
        this.settings.putValue("FIRST_TIME_SPEED_TEST_SUGGESTION_4G", Boolean.valueOf(value));
    }

    @Override
    public final void setNoConnectivityCheckTime(long time) {
        this.settings.putValue("NO_CONNECTIVITY_CHECK_TIME", Long.valueOf(time));
    }

    @Override
    public final void setPlayStoreBackgroundBytes(long value) {
        this.settings.putValue("LAST_BACKGROUND_BYTES_FOR_PLAY_STORE", Long.valueOf(value));
    }

    @Override
    public final void setPlayStoreForegroundTimestamp(long timestamp) {
        this.settings.putValue("LAST_TIMESTAMP_FOREGROUND_PLAY_STORE", Long.valueOf(timestamp));
    }

    @Override
    public final void setProcessSaved(long value) {
        this.settings.putValue("WEEKLY_HIGH_BACKGROUND_TRAFFIC_TIMESTAMP", Long.valueOf(value));
    }

    /**
     * The purge timestamp is kept as a field of the mock config object that getPurgeTimestamp
     * reads, not under a key.
     */
    @Override
    public final void setPurgeTimestamp(long time) {
        this.settings.config.purgeConfig.timestamp = time;
    }

    @Override
    public final void setWeeklyUsageTimestamp(long timestamp) {
        this.settings.putValue("WEEKLY_DATA_USAGE_TIMESTAMP", Long.valueOf(timestamp));
    }

    /**
     * A null timestamp is passed on as is; if the manager then returns null for the key, the
     * getter falls back to preferences and the default.
     */
    @Override
    public final void setMostWeeklyAppTimestamp(Long timestamp) {
        this.settings.putValue("WEEKLY_MOST_USED_APP_TIMESTAMP", timestamp);
    }

    @Override
    public final void setLastMonth(long lastMonth) {
        this.settings.putValue("MONTHLY_DATA_USAGE_TIMESTAMP", Long.valueOf(lastMonth));
    }

    @Override
    public final void setMostMonthlyAppTimestamp(Long timestamp) {
        this.settings.putValue("MONTHLY_MOST_USED_APP_TIMESTAMP", timestamp);
    }

    @Override
    public final void setPredictUsageCountDays(int value) {
        this.settings.putValue("PREDICT_DATA_PLAN_USAGE_MARKED_DAYS", Integer.valueOf(value));
    }

    @Override
    public final void setPredictUsageTimestamp(long timestamp) {
        this.settings.putValue("PREDICT_DATA_PLAN_USAGE_TIMESTAMP", Long.valueOf(timestamp));
    }

    @Override
    public final void setLastImsi(String imsi) {
        this.settings.putValue("LAST_IMSI", imsi);
    }

    @Override
    public final long getPurgeTimestamp() {
        return this.settings.config.purgeConfig.timestamp;
    }

    @Override
    public final long getNoConnectivityCheckTime() {
        return readLong("NO_CONNECTIVITY_CHECK_TIME", 900000L);
    }

    @Override
    public final long getProcessSaved() {
        return readLong("WEEKLY_HIGH_BACKGROUND_TRAFFIC_TIMESTAMP", DEFAULT_PROCESS_SAVED.longValue());
    }

    @Override
    public final long getWeeklyUsageTimestamp() {
        return readLong("WEEKLY_DATA_USAGE_TIMESTAMP", DEFAULT_WEEKLY_USAGE_TIMESTAMP.longValue());
    }

    @Override
    public final long getPlayStoreForegroundTimestamp() {
        return readLong("LAST_TIMESTAMP_FOREGROUND_PLAY_STORE", 0L);
    }

    @Override
    public final Long getMostMonthlyAppTimestamp() {
        return Long.valueOf(readLong("MONTHLY_MOST_USED_APP_TIMESTAMP", DEFAULT_MOST_MONTHLY_APP_TIMESTAMP.longValue()));
    }

    @Override
    public final Long getMostWeeklyAppTimestamp() {
        return Long.valueOf(readLong("WEEKLY_MOST_USED_APP_TIMESTAMP", DEFAULT_MOST_WEEKLY_APP_TIMESTAMP.longValue()));
    }

    @Override
    public final long getLastMonth() {
        return readLong("MONTHLY_DATA_USAGE_TIMESTAMP", DEFAULT_LAST_MONTH.longValue());
    }

    @Override
    public final int getPredictUsageCountDays() {
        return readInt("PREDICT_DATA_PLAN_USAGE_MARKED_DAYS", 0);
    }

    @Override
    public final long getPredictUsageTimestamp() {
        return readLong("PREDICT_DATA_PLAN_USAGE_TIMESTAMP", DEFAULT_UNSET_TIMESTAMP.longValue());
    }

    @Override
    public final String getLastImsi() {
        return readString("LAST_IMSI", DEFAULT_IMSI);
    }

    @Override
    public final boolean isFirstTimeSpeedTest() {
        return readBoolean("FIRST_TIME_SPEED_TEST_SUGGESTION_4G", DEFAULT_FIRST_TIME_SPEED_TEST.booleanValue());
    }

    @Override
    public final long getPlayStoreBackgroundBytes() {
        return readLong("LAST_BACKGROUND_BYTES_FOR_PLAY_STORE", 0L);
    }

    /**
     * Purge threshold and period have no preference fallback and come only from the mock config.
     */
    @Override
    public final int getPurgeThreshold() {
        return this.settings.config.purgeConfig.threshold;
    }

    @Override
    public final long getPurgePeriod() {
        return this.settings.config.purgeConfig.period;
    }

    /**
     * Gives -1 when neither the mock manager nor preferences hold killers_timestamp.
     */
    @Override
    public final long getKillersTimestamp() {
        return readLong("killers_timestamp", -1L);
    }

    /**
     * Unlike the other setters, this one writes to preferences through saveLong, so a mock value
     * under killers_timestamp would still shadow it on read.
     */
    @Override
    public final void setKillersTimestamp(long time) {
        saveLong("killers_timestamp", time);
    }

    /**
     * The refresh period here and the extra time returned by getRandomOffset both come from the
     * mock task-killers config.
     */
    @Override
    public final long getKillersPeriod() {
        return this.settings.config.taskKillersConfig.refreshPeriod;
    }

    @Override
    public final long getRandomOffset() {
        return this.settings.config.taskKillersConfig.extraTime;
    }
}

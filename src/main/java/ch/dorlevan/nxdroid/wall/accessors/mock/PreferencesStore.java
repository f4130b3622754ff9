package ch.dorlevan.nxdroid.wall.accessors.mock;

import android.content.Context;

import ch.dorlevan.nxdroid.wall.mock.MockManager;
import ch.dorlevan.nxdroid.wall.persistence.SettingsStore;
import ch.dorlevan.nxdroid.wall.persistence.SharedPreferencesSettings;

/**
 * Settings where a value in the MockManager overrides the shared preference of the same key.
 */
public final class PreferencesStore extends SharedPreferencesSettings implements SettingsStore {
    private MockManager settings;

    public PreferencesStore(MockManager mockManager, Context context) {
        super(context);
        this.settings = mockManager;
    }

    @Override
    protected final boolean readBoolean(String str, boolean z) {
        // A mock value of another type throws ClassCastException instead of falling back.
        Boolean bool = (Boolean) this.settings.getValue(str);
        Boolean bool2 = bool;
        if (bool == null) {
            // Only when the mock has no value do the stored preference and its default apply.
            bool2 = super.readBoolean(str, z);
        }
        return bool2;
    }

    @Override
    protected final int readInt(String str, int i) {
        Integer num = (Integer) this.settings.getValue(str);
        Integer num2 = num;
        if (num == null) {
            num2 = super.readInt(str, i);
        }
        return num2;
    }

    @Override
    protected final long readLong(String str, long j) {
        Long l = (Long) this.settings.getValue(str);
        Long l2 = l;
        if (l == null) {
            l2 = super.readLong(str, j);
        }
        return l2;
    }

    @Override
    protected final String readString(String str, String str2) {
        String str3 = (String) this.settings.getValue(str);
        String str4 = str3;
        if (str3 == null) {
            str4 = super.readString(str, str2);
        }
        return str4;
    }

    /**
     * Setters write to the mock store only, so the value set is what the matching getter reads
     * back.
     */
    @Override
    public final void setFirstTimeSpeedTest(boolean z) {
        this.settings.putValue("FIRST_TIME_SPEED_TEST_SUGGESTION_4G", Boolean.valueOf(z));
    }

    @Override
    public final void setNoConnectivityCheckTime(long j) {
        this.settings.putValue("NO_CONNECTIVITY_CHECK_TIME", Long.valueOf(j));
    }

    @Override
    public final void setPlayStoreBackgroundBytes(long j) {
        this.settings.putValue("LAST_BACKGROUND_BYTES_FOR_PLAY_STORE", Long.valueOf(j));
    }

    @Override
    public final void setPlayStoreForegroundTimestamp(long j) {
        this.settings.putValue("LAST_TIMESTAMP_FOREGROUND_PLAY_STORE", Long.valueOf(j));
    }

    @Override
    public final void setProcessSaved(long j) {
        this.settings.putValue("WEEKLY_HIGH_BACKGROUND_TRAFFIC_TIMESTAMP", Long.valueOf(j));
    }

    @Override
    public final void setPurgeTimestamp(long j) {
        // The purge values live on the mock's config object rather than under keys, so no
        // shared-preference fallback applies.
        this.settings.config.purgeConfig.timestamp = j;
    }

    @Override
    public final void setWeeklyUsageTimestamp(long j) {
        this.settings.putValue("WEEKLY_DATA_USAGE_TIMESTAMP", Long.valueOf(j));
    }

    @Override
    public final void setMostWeeklyAppTimestamp(Long l) {
        this.settings.putValue("WEEKLY_MOST_USED_APP_TIMESTAMP", l);
    }

    @Override
    public final void setLastMonth(long j) {
        this.settings.putValue("MONTHLY_DATA_USAGE_TIMESTAMP", Long.valueOf(j));
    }

    @Override
    public final void setMostMonthlyAppTimestamp(Long l) {
        this.settings.putValue("MONTHLY_MOST_USED_APP_TIMESTAMP", l);
    }

    @Override
    public final void setPredictUsageCountDays(int i) {
        this.settings.putValue("PREDICT_DATA_PLAN_USAGE_MARKED_DAYS", Integer.valueOf(i));
    }

    @Override
    public final void setPredictUsageTimestamp(long j) {
        this.settings.putValue("PREDICT_DATA_PLAN_USAGE_TIMESTAMP", Long.valueOf(j));
    }

    @Override
    public final void setLastImsi(String str) {
        this.settings.putValue("LAST_IMSI", str);
    }

    @Override
    public final long getPurgeTimestamp() {
        return this.settings.config.purgeConfig.timestamp;
    }

    @Override
    public final long getNoConnectivityCheckTime() {
        // 900000 ms is 15 minutes.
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

    @Override
    public final int getPurgeThreshold() {
        return this.settings.config.purgeConfig.threshold;
    }

    @Override
    public final long getPurgePeriod() {
        return this.settings.config.purgeConfig.period;
    }

    @Override
    public final long getKillersTimestamp() {
        // -1 is returned when neither source holds a value.
        return readLong("killers_timestamp", -1L);
    }

    @Override
    public final void setKillersTimestamp(long j) {
        // This does not go through the mock store, so a mock value under killers_timestamp still
        // wins on read.
        saveLong("killers_timestamp", j);
    }

    @Override
    public final long getKillersPeriod() {
        return this.settings.config.taskKillersConfig.refreshPeriod;
    }

    @Override
    public final long getRandomOffset() {
        return this.settings.config.taskKillersConfig.extraTime;
    }
}

/*
 * Implements SettingsStore on one private SharedPreferences file with one key per setting. Each
 * setter opens an editor, writes one value and commits; each getter reads its key with either an
 * interface default or a literal fallback, so a getter returns a value even before anything was
 * written.
 */
package ch.dorlevan.nxdroid.wall.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public class SharedPreferencesSettings implements SettingsStore
{

   private SharedPreferences preferences = null;

   public SharedPreferencesSettings(final Context context)
   {
      preferences = context.getSharedPreferences("NxWallSettingsPrefs", Context.MODE_PRIVATE);
   }

   private void saveBoolean(final String key, final boolean value)
   {
      SharedPreferences.Editor editor = preferences.edit();
      editor.putBoolean(key, value);
      // commit blocks until the value is written and returns only afterwards, unlike apply.
      editor.commit();
   }

   protected int readInt(final String key, final int defaultValue)
   {
      return preferences.getInt(key, defaultValue);
   }

   protected long readLong(final String key, final long defaultValue)
   {
      return preferences.getLong(key, defaultValue);
   }

   @Override
   public String getLastImsi()
   {
      // Null until an IMSI is saved, because DEFAULT_IMSI is null.
      return readString("last_imsi", DEFAULT_IMSI);
   }

   protected String readString(final String key, final String defaultValue)
   {
      return preferences.getString(key, defaultValue);
   }

   @Override
   public void setPredictUsageCountDays(final int value)
   {
      SharedPreferences.Editor editor = preferences.edit();
      editor.putInt("predict_data_plan_usage_count_days", value);
      editor.commit();
   }

   @Override
   public void setWeeklyUsageTimestamp(long timestamp)
   {
      saveLong("weekly_data_usage_timestamp", timestamp);
   }

   @Override
   public void setMostWeeklyAppTimestamp(Long timestamp)
   {
      // Unboxes the Long into saveLong, so a null argument throws NullPointerException.
      saveLong("most_weekly_app_timestamp", timestamp);
   }

   @Override
   public void setLastImsi(String imsi)
   {
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("last_imsi", imsi);
      editor.commit();
   }

   @Override
   public void setFirstTimeSpeedTest(boolean value)
   {
      saveBoolean("first_time_speed_test_suggestion_4g", value);
   }

   protected boolean readBoolean(final String key, final boolean defaultValue)
   {
      return preferences.getBoolean(key, defaultValue);
   }

   @Override
   public long getWeeklyUsageTimestamp()
   {
      return readLong("weekly_data_usage_timestamp", DEFAULT_WEEKLY_USAGE_TIMESTAMP);
   }

   @Override
   public void setLastMonth(long lastMonth)
   {
      saveLong("last_month", lastMonth);
   }

   @Override
   public void setMostMonthlyAppTimestamp(Long timestamp)
   {
      saveLong("most_monthly_app_timestamp", timestamp);
   }

   protected final void saveLong(final String key, final long value)
   {
      SharedPreferences.Editor editor = preferences.edit();
      editor.putLong(key, value);
      editor.commit();
   }

   @Override
   public long getLastMonth()
   {
      return readLong("last_month", DEFAULT_LAST_MONTH);
   }

   @Override
   public void setProcessSaved(long value)
   {
      saveLong("process_saved", value);
   }

   @Override
   public Long getMostWeeklyAppTimestamp()
   {
      // The long read is autoboxed, so the result is never null; -1 means no deadline yet.
      return readLong("most_weekly_app_timestamp", DEFAULT_MOST_WEEKLY_APP_TIMESTAMP);
   }

   @Override
   public void setPredictUsageTimestamp(long timestamp)
   {
      saveLong("predict_data_plan_usage_timestamp", timestamp);
   }

   @Override
   public Long getMostMonthlyAppTimestamp()
   {
      return readLong("most_monthly_app_timestamp", DEFAULT_MOST_MONTHLY_APP_TIMESTAMP);
   }

   @Override
   public void setPlayStoreForegroundTimestamp(long timestamp)
   {
      saveLong("last_timestamp_foreground_play_store", timestamp);
   }

   @Override
   public long getProcessSaved()
   {
      return readLong("process_saved", DEFAULT_PROCESS_SAVED);
   }

   @Override
   public void setPlayStoreBackgroundBytes(long value)
   {
      saveLong("last_background_bytes_for_play_store", value);
   }

   @Override
   public void setPurgeTimestamp(long time)
   {
      saveLong("purge_timestamp", time);
   }

   @Override
   public boolean isFirstTimeSpeedTest()
   {
      return readBoolean("first_time_speed_test_suggestion_4g", DEFAULT_FIRST_TIME_SPEED_TEST);
   }

   @Override
   public long getPredictUsageTimestamp()
   {
      return readLong("predict_data_plan_usage_timestamp", DEFAULT_PREDICT_USAGE_TIMESTAMP);
   }

   @Override
   public void setKillersTimestamp(long time)
   {
      saveLong("killers_timestamp", time);
   }

   @Override
   public int getPredictUsageCountDays()
   {
      // Zero days until the count is first written.
      return readInt("predict_data_plan_usage_count_days", 0);
   }

   @Override
   public void setNoConnectivityCheckTime(long time)
   {
      saveLong("no_connectivity_check_time", time);
   }

   @Override
   public long getPlayStoreForegroundTimestamp()
   {
      // Falls back to 0 rather than -1, unlike most other timestamps here.
      return readLong("last_timestamp_foreground_play_store", 0L);
   }

   @Override
   public final void setKillersEventsTimestamp(long timestamp)
   {
      saveLong("killers_events_timestamp", timestamp);
   }

   @Override
   public long getPlayStoreBackgroundBytes()
   {
      return readLong("last_background_bytes_for_play_store", 0);
   }

   @Override
   public int getPurgeThreshold()
   {
      // purge_threshold, purge_period and killers_period have no setters in this class, so these
      // fallbacks apply unless the keys are already present in the preferences file.
      return readInt("purge_threshold", 100);
   }

   @Override
   public long getPurgePeriod()
   {
      // One day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
      return readLong("purge_period", 24L * 60L * 60L * 1000L);
   }

   @Override
   public long getPurgeTimestamp()
   {
      return readLong("purge_timestamp", 0L);
   }

   @Override
   public long getKillersTimestamp()
   {
      // -1 when never set, matching the interface's unset convention.
      return readLong("killers_timestamp", -1L);
   }

   @Override
   public long getKillersPeriod()
   {
      // One day in ms, the same fallback as the purge period.
      return readLong("killers_period", 24L * 60L * 60L * 1000L);
   }

   @Override
   public long getRandomOffset()
   {
      // Not stored: each call draws a whole number of hours from 0 to 9 and converts it to ms,
      // e.g. 3 gives 3 * 3,600,000 = 10,800,000, so two calls may return different offsets.
      return new Random().nextInt(10) * 60L * 60L * 1000L;
   }

   @Override
   public long getNoConnectivityCheckTime()
   {
      // Defaults to 15 minutes, 15 * 60 * 1000 = 900,000 ms.
      return readLong("no_connectivity_check_time", 15L * 60L * 1000L);
   }

   @Override
   public final boolean isDontShowCardsAgain()
   {
      return readBoolean("dont_show_cards_again", false);
   }

   @Override
   public final void setDontShowCardsAgain()
   {
      // Only ever writes true; no method in this class clears the flag.
      saveBoolean("dont_show_cards_again", true);
   }

   @Override
   public final long getKillersEventsTimestamp()
   {
      // -1 when never set, like killers_timestamp.
      return readLong("killers_events_timestamp", -1L);
   }
}

/*
 * Persists module settings in one private SharedPreferences file and exposes each setting as a
 * typed getter and setter over a fixed key and default. Every read and write helper first calls
 * initPrefs, which opens the file once under a lock and migrates an older notification key. Most
 * no-argument accessors take their Context from NxCore.getInstance(), so they need the core
 * singleton to exist; the overloads with a Context parameter do not. Writes commit synchronously,
 * except the GPS quota counters, which use writeIntAsync. The last send log check and the passive
 * retry index are kept in static caches once set, and the data-plan methods write several related
 * keys together before publishing a change to appSettingsSubscriber.
 */
package ch.dorlevan.nxdroid.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import ch.dorlevan.nxdroid.core.model.PermanentNotificationType;
import ch.dorlevan.nxdroid.core.subscribers.AppSettingsSubscriber;

/**
 * Module settings storage.
 * @category Storage
 */
public final class SettingsStore
{

	/**
	 * Cached last send log check timestamp.
	 */
	public static Long cachedLastSendLogCheck = null;	
	
	/**
	 * Cached passive retry array index.
	 */
	public static Integer cachedPassiveRetryIndex = null;
	
	/**
	 * Shared preferences access.
	 */
	private static SharedPreferences prefs = null;
	
	/**
	 * Shared preferences lock.
	 */
	private static final Object prefsLock = new Object();
	
	// functions -------------------------------------------------------------------------------
	
	public static Integer getLastKnownSimStatus() {
		// Returns 0 until setLastKnownSimStatus has stored a value.
		return readInt("last_known_sim_status", 0, NxCore.getInstance().context);
	}

	/**
	 * Delegates to the Context overload, whose unset default comes from
	 * NxConfig.StartServiceWithForegroundPriority.
	 */
	public static Boolean getStartServiceWithForegroundPriority() {
		return getStartServiceWithForegroundPriority(NxCore.getInstance().context);
	}

	/**
	 * Delegates to the Context overload, which falls back to NxConfig.useTriggerPreconditions when
	 * nothing is stored.
	 */
	public static Boolean getTriggerPreconditionCancelJobs() {
		return getTriggerPreconditionCancelJobs(NxCore.getInstance().context);
	}

	/**
	 * Delegates to the Context overload, which returns 15 when no level has been stored.
	 */
	public static Integer getTriggerPreconditionBatteryLevel() {
		return getTriggerPreconditionBatteryLevel(NxCore.getInstance().context);
	}

	/**
	 * Reads whether low-storage mode is on.
	 * @return true if low storage is on
	 */
	public static boolean isLowStorageModeOn() {
		// Reflects only what setLowStorageModeOn last stored, and is false before any write.
		return SettingsStore.readBoolean("low_storage_mode_on", false, NxCore.getInstance().context);
	}

	/**
	 * Check if cellular data plan is configured.
	 * @return true if cellular data plan is configured.
	 */
	public static boolean isDataPlanConfigured() {
		// Only configureDataPlan sets this flag to true, and resetDataPlan leaves it unchanged.
		return readBoolean("data_plan_configured", false, NxCore.getInstance().context);
	}

	/**
	 * @return the monthly cellular data plan
	 */
	public static long getDataPlan()
	{
		// Reads the same key with the same default as the Context overload.
		return getDataPlan(NxCore.getInstance().context);
	}

	public static int getDataPlanStartDay() {
		// Defaults to 1. The key is written by configureDataPlan and resetDataPlan.
		return readInt("data_plan_start_day", 1, NxCore.getInstance().context);
	}

	public static boolean isDataPlanLimitReached() {
		// Cleared by configureDataPlan and resetDataPlan, and set through setDataPlanLimitReached.
		return readBoolean("data_plan_limit_reached", false, NxCore.getInstance().context);
	}

	public static long getDataPlanWarningThreshold() {
		return getDataPlanWarningThreshold(NxCore.getInstance().context);
	}

	public static boolean isDataPlanThresholdReached() {
		return SettingsStore.readBoolean("data_plan_threshold_reached", false, NxCore.getInstance().context);
	}

	public static boolean isDebugGpsQuotaWhilePlugged() {
		return readBoolean("debug_gps_quota_while_plugged", false, NxCore.getInstance().context);
	}

	public static int getDebugLogLevel() {
			final Context ctx = NxCore.getInstance().context;
		// An unset level follows NxConfig.DebugLevel, so the default comes from the build
		// configuration rather than from a literal here.
		return readInt("debug_log_level", NxConfig.DebugLevel, ctx);
	}

	private static int readInt(String key, int defaultValue, Context ctx) {
		// Every helper opens the preferences before touching them, so whichever accessor runs
		// first decides which Context opens the file. Later Context arguments are ignored.
		initPrefs(ctx);
		return prefs.getInt(key, defaultValue);
	}

	public static Boolean getDebugLogs() {
		return getDebugLogs(NxCore.getInstance().context);
	}

	/**
	 * Gets the time at which the diagnostic log ends.
	 * @return end time.
	 */
	public static Long getDiagnosticLogEndsAtTime() {
		// With Long.MAX_VALUE as the default, an unset end time compares later than any real
		// timestamp.
		return SettingsStore.readLong("diagnostic_log_ends_at_time", Long.MAX_VALUE,NxCore.getInstance().context);
	}

	/**
	 * Gets the diagnostic log seconds.
	 * @return diagnostic log seconds.
	 */
	public static Long getDiagnosticLogSeconds() {
		Context ctx = NxCore.getInstance().context;
		// Falls back to NxConfig.SendDebugLogDuringSeconds until setDiagnosticLogSeconds stores a
		// value.
		return readLong( "diagnostic_log_seconds", NxConfig.SendDebugLogDuringSeconds, ctx);
	}

	public static Boolean getProfileActivated() {
			final Context ctx = NxCore.getInstance().context;
		// Both profile flags share NxConfig.DebugProfileActivated as their default but use
		// separate keys, so setting one never changes the other.
		return readBoolean("profile_activated", NxConfig.DebugProfileActivated, ctx);
	}

	public static Boolean getProfileDefaultActivated() {
			final Context ctx = NxCore.getInstance().context;
		return readBoolean("profile_default_activated", NxConfig.DebugProfileActivated, ctx);
	}

	/**
	 * Resets the permission notification timestamp.
	 */
	public static void setPermissionNotificationTimestamp(long timestamp) {
		// Shares its key with the reset method and the getter. Writing 0 here has the same effect
		// as resetPermissionNotificationTimestamp.
		writeLong("permission_notification_timestamp", timestamp, NxCore.getInstance().context);
	}

	public static void resetPermissionNotificationTimestamp() {
		// Writes 0 rather than removing the key. Because the getter's default is also 0, a reset
		// and a value that was never set read back the same.
		writeLong("permission_notification_timestamp", 0L , NxCore.getInstance().context);
	}

	/**
	 * Reads the permission notification timestamp.
	 * @return 0 if there is no timestamp; the stored value otherwise
	 */
	public static long getPermissionNotificationTimestamp() {
		return readLong("permission_notification_timestamp", 0L , NxCore.getInstance().context);
	}
	
	public static Long getStartRealClock() {
		// Returns 0 until setStartRealClock has stored a value.
		return SettingsStore.readLong("start_real_clock", 0L , NxCore.getInstance().context);
	}

	public static int getPermanentNotification() {
		// Delegates to the Context overload, which parses the stored string back into a
		// notification type.
		return getPermanentNotification(NxCore.getInstance().context);
	}

	public static Boolean isMockLocationsAllowed() {
		return SettingsStore.readBoolean("mock_locations_allowed", false, NxCore.getInstance().context);
	}

	public static String getPermanentNotificationTouch() {
		// Returns the empty string when no touch value is stored. Both
		// setPermanentNotificationTouch overloads write this key.
		return SettingsStore.readString( "permanent_notification_touch", "" , NxCore.getInstance().context);
	}

	public static long getMemoryThreshold() {
		return SettingsStore.readLong("memory_threshold", 0L, NxCore.getInstance().context);
	}

	public static void resetDataPlan() {
		Context ctx = NxCore.getInstance().context;
		// Reads the plan values from the older keys first, using fixed defaults where a key is
		// absent, so that they can be copied into the current data-plan keys.
		long oldMonthTotal = SettingsStore.readLong("cellular_month_threshold", 2147483648L, ctx);
		int oldDayToStart = SettingsStore.readInt("day_to_start_traffic_monitoring", 1, ctx);
				
		long oldRoamingMonthTotal = SettingsStore.readLong("roaming_month_cell_threshold", 20971520L, ctx);
		// The copies are written before the publish and the removals, so subscribers and later
		// readers find the values under the new keys.
		writeLong("roaming_month_cell_data_plan", oldRoamingMonthTotal, ctx);
		writeLong("data_plan", oldMonthTotal, ctx);
		writeInt("data_plan_start_day", oldDayToStart, ctx);
		// Both reached flags are cleared for the migrated plan. The data_plan_configured flag is
		// left as it was.
		writeBoolean("data_plan_threshold_reached", false, ctx);
		writeBoolean("data_plan_limit_reached", false, ctx);
		if (NxCore.getInstance() != null) {
			// Publishes the total and start day taken from the old keys, in the same argument
			// order that configureDataPlan uses.
			NxCore.getInstance().subscribers.appSettingsSubscriber.publish(AppSettingsSubscriber.Message.MSG_VALUE_CHANGED, oldMonthTotal, oldDayToStart);
		}
		// The old keys are removed last. A later call finds them absent and copies their defaults
		// into the current keys again.
		removeKey("cellular_month_threshold", ctx);
		removeKey("day_to_start_traffic_monitoring", ctx);
		removeKey("roaming_month_cell_threshold", ctx);
	}

	private static long readLong(String key, long defaultValue, Context ctx) {
		initPrefs(ctx);
		return prefs.getLong(key, defaultValue);
	}

	private static String readString(String key, String defaultValue, Context ctx) {
		initPrefs(ctx);
		return prefs.getString(key, defaultValue);
	}

	/**
	 * Sets the passive send log retry seconds array index.
	 * @param index array index
	 */
	public static void setPassiveSendLogRetrySecondsArrayIndex(int index)
	{
		// Persists first and then fills the cache, so later
		// getPassiveSendLogRetrySecondsArrayIndex calls return this index without reading the
		// preferences.
		writeInt("passive_send_log_retry_seconds_array_index", index, NxCore.getInstance().context);
		cachedPassiveRetryIndex = index;
	}

	/**
	 * Sets the trigger precondition battery level.
	 * @param level
	 */
	public static void setTriggerPreconditionBatteryLevel(int level, Context ctx)
	{
		// Uses the explicit Context. The getter returns 15 while this key is unset.
		writeInt("trigger_precondition_battery_level", level, ctx);
	}

	public static void setLastSendLogCheck(long timeMs) {
		// Same write-then-cache order as the retry index, so getLastSendLogCheck returns timeMs
		// directly afterwards.
		writeLong("last_send_log_check", timeMs, NxCore.getInstance().context);
		cachedLastSendLogCheck = timeMs;
	}
	
	public static void configureDataPlan(long totalPlanBytes, int startDay, Context ctx) {
		// Writes the total, the start day, the derived daily share and both cleared flags before
		// marking the plan configured.
		writeLong("data_plan", totalPlanBytes, ctx);
		writeInt("data_plan_start_day", startDay, ctx);
		// The daily share uses integer division by 31. For example, 3100 gives 100, and 3130 also
		// gives 100 because the remainder of 30 is dropped.
		writeLong( "cellular_day_data_plan", totalPlanBytes / 31, ctx);
		writeBoolean( "data_plan_threshold_reached", false, ctx );
		writeBoolean( "data_plan_limit_reached", false, ctx );
		// Set last, after all plan values and flags are already stored.
		writeBoolean("data_plan_configured", true, ctx);
		// Publishing is skipped when no NxCore instance exists. The values are already committed
		// at that point.
		if (NxCore.getInstance() != null) {
			NxCore.getInstance().subscribers.appSettingsSubscriber.publish(AppSettingsSubscriber.Message.MSG_VALUE_CHANGED, totalPlanBytes, startDay);
		}
	}

	public static void setCellularDayDataPlan(long l, Context ctx) {
		// Overwrites the daily share that configureDataPlan derived. The next configureDataPlan
		// call recomputes it from the total.
		writeLong("cellular_day_data_plan", l, ctx);
	}

	/**
	 * Removes old keys.
	 * @param editor
	 */
	public static void removeLegacyKeys(SharedPreferences.Editor editor)
	{
		// Removes the keys on the caller's editor, so the commit below also persists any other
		// edits already pending on that editor. Afterwards, getters for these keys, such as
		// isSaveRadioLog, getSkipVersion, getNextSendTimeMillis and getLastServerResponseCode,
		// return their defaults until the keys are written again.
		editor.remove("is_first_launch");
		editor.remove("save_radio_log");
		editor.remove("passive_ip_pcap");
		editor.remove("passive_l3_pcap");
		editor.remove("skip_version");
		editor.remove("random_send_seconds");
		editor.remove("last_server_response_code");
		editor.remove("last_server_timezone_offset");
		// commit writes synchronously. Its boolean result is not checked.
		editor.commit();
	}

	public static void setDebugLogs(Boolean debug) {
		setDebugLogs(debug, NxCore.getInstance().context);
	}

	public static void setDebugLogs(Boolean debug, Context ctx) {
		// The Boolean is unboxed into writeBoolean's boolean parameter, so passing null throws
		// NullPointerException.
		writeBoolean("debug_logs", debug, ctx);
	}

	public static void setLastKnownSimStatus(Integer lastKnownSimStatus) {
		Context ctx = NxCore.getInstance().context;
		// The Integer is unboxed for writeInt, so a null status throws NullPointerException.
		writeInt("last_known_sim_status", lastKnownSimStatus, NxCore.getInstance().context);
	}

	/**
	 * Sets the time when the diagnostic log should stop.
	 * @param diagnosticLogEndsAtTime end time.
	 */
	public static void setDiagnosticLogEndsAtTime(Long diagnosticLogEndsAtTime) {
		Context ctx = NxCore.getInstance().context;
		// The Long is unboxed for writeLong, so a null end time throws NullPointerException.
		writeLong("diagnostic_log_ends_at_time", diagnosticLogEndsAtTime, ctx);
	}

	public static void setStartRealClock(Long startRealTime, Context ctx) {
		// A null Long throws NullPointerException on unboxing. getStartRealClock reads 0 until
		// this runs.
		writeLong("start_real_clock", startRealTime, ctx);
	}

	public static void setSkipVersion(String skipVersion) {
		// skip_version is also among the keys that removeLegacyKeys deletes.
		writeString("skip_version", skipVersion, NxCore.getInstance().context);
	}

	public static void setPermanentNotificationTouch(String touch, Context ctx) {
		// Shares its key with the one-argument overload. Only the source of the Context differs.
		writeString("permanent_notification_touch", touch, ctx);
	}

	/**
	 * Configure save radio log
	 * @param saveradiolog
	 */
	public static void setSaveRadioLog( boolean saveradiolog )
	{
		// save_radio_log is also deleted by removeLegacyKeys, after which isSaveRadioLog returns
		// false.
		writeBoolean("save_radio_log", saveradiolog, NxCore.getInstance().context);
	}

	public static void setAutomaticallyUploadLogs(boolean isAutoupload, Context ctx) {
		// The readers default to true, so upload counts as enabled unless false has been stored
		// here.
		writeBoolean("automatically_upload_logs", isAutoupload, ctx);
	}

	public static boolean isAutomaticallyUploadLogs() {
		// Both overloads read the same key with default true.
		return SettingsStore.readBoolean("automatically_upload_logs", true, NxCore.getInstance().context);
	}

	public static boolean isAutomaticallyUploadLogs(Context ctx){
		return SettingsStore.readBoolean("automatically_upload_logs", true, ctx);
	}

	private static boolean readBoolean(String key, boolean defaultValue, Context ctx) {
		initPrefs(ctx);
		return prefs.getBoolean(key, defaultValue);
	}

	public static long getLastSendLogCheck() {
		Context ctx = NxCore.getInstance().context;
		// The cached value wins once setLastSendLogCheck has run. A read from the preferences does
		// not fill the cache, so until then each call reads the file, with 0 when nothing is
		// stored.
		return (cachedLastSendLogCheck == null ? SettingsStore.readLong("last_send_log_check", 0, ctx) : cachedLastSendLogCheck);
	}

	public static void setGpsDailyQuota(int quota) {
		// The GPS counters are written through writeIntAsync, so callers do not wait for the disk
		// write.
		writeIntAsync("gps_daily_quota", quota, NxCore.getInstance().context);
	}

	public static void setPermanentNotification(int type, Context ctx) {
		// Stores the index from PermanentNotificationType.toIndex as a decimal string.
		// getPermanentNotification parses it back with Integer.parseInt.
		writeString("permanent_notification", String.valueOf(PermanentNotificationType.toIndex(type)), ctx);
	}

	/**
	 * Stores the next send time in epoch milliseconds.
	 * @param timeMillis
	 */
	public static void setNextSendTimeMillis(long timeMillis) {
		// The key random_send_seconds holds the epoch milliseconds given here.
		// getNextSendTimeMillis reads the same key, defaulting to 0.
		writeLong("random_send_seconds", timeMillis, NxCore.getInstance().context);
	}

	public static void setRoamingMonthCellDataPlan(long roamingMonthCellPlanLimitBytes, Context ctx) {
		writeLong("roaming_month_cell_data_plan", roamingMonthCellPlanLimitBytes, ctx);
	}

	public static void setProfileActivated(Boolean profile) {
	Context ctx = NxCore.getInstance().context;
		// A null Boolean throws NullPointerException when unboxed for writeBoolean.
		writeBoolean("profile_activated", profile, ctx);
	}

	public static void setDiagnosticLogSeconds(Long diagnosticLogSeconds) {
		Context ctx = NxCore.getInstance().context;
		// A null Long throws NullPointerException when unboxed for writeLong.
		writeLong("diagnostic_log_seconds", diagnosticLogSeconds, ctx);
	}

	public static void setLastKnownVersion(String version) {
		writeString("last_known_version", version, NxCore.getInstance().context);
	}

	private static void writeInt(String key, int value, Context ctx) {
		initPrefs(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		// commit blocks until the value is written, unlike the apply path in writeIntAsync.
		editor.commit();
	}

	private static void writeLong(String key, long value, Context ctx) {
		initPrefs(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	private static void removeKey(String key, Context ctx) {
		initPrefs(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(key);
		// After removal, the read helpers return the caller's default for this key.
		editor.commit();
	}

	private static void writeString(String key, String value, Context ctx) {
		initPrefs(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	private static void writeBoolean(String key, boolean value, Context ctx) {
		initPrefs(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static void setZipUnderWifi(boolean zipFilesUnderWifi) {
		writeBoolean("zip_under_wifi", zipFilesUnderWifi, NxCore.getInstance().context);
	}

	public static void setTriggersEnabled(boolean enabled, Context ctx) {
		// The flag is stored first. The refresh runs only when core, coreTasks and triggerManager
		// are all non-null, so a call made before the core is set up only persists the flag.
		writeBoolean("triggers_enabled", enabled, ctx);
				
		NxCore core = NxCore.getInstance();
		if (core != null && core.coreTasks != null
				&& core.coreTasks.triggerManager != null) {
			core.coreTasks.triggerManager.refresh(true);
		}
	}

	public static boolean isTriggersEnabled(Context ctx) {
		// An unset value follows NxConfig.TriggersEnabledOnPassiveByDefault.
		return readBoolean("triggers_enabled", NxConfig.TriggersEnabledOnPassiveByDefault, ctx);
	}

	public static int getPassiveSendLogRetrySecondsArrayIndex() {
		Context ctx = NxCore.getInstance().context;
		// Same cache rule as getLastSendLogCheck. The cache is filled only by the setter, and the
		// stored default is index 0.
		return (cachedPassiveRetryIndex == null ? readInt("passive_send_log_retry_seconds_array_index", 0, ctx) : cachedPassiveRetryIndex);
	}

	public static void setGpsHourlyQuota(int quota) {
		writeIntAsync("gps_hourly_quota", quota, NxCore.getInstance().context);
	}

	/**
	 * Stores the install timestamp in user preferences if none is stored yet.
	 * @param installTime
	 */
	public static void initInstallTimestamp(long installTime) {
		Context ctx = NxCore.getInstance().context;
		long storedTs = readLong("install_timestamp", 0L, ctx);
		// A stored 0 counts as unset, so the first nonzero installTime sticks and later calls
		// leave it alone. Passing 0 keeps the timestamp unset.
		if (storedTs == 0L) 
		{
			writeLong("install_timestamp", installTime, ctx);
		}
	}

	public static void setDataPlanWarningThreshold(
			long threshold, Context ctx) {
		// Stored as given. getDataPlanWarningThreshold returns 90 while this key is unset.
		writeLong("data_plan_warning_threshold", threshold, ctx);
	}

	public static void setProfileDefaultActivated(Boolean profileActivated) {
	Context ctx = NxCore.getInstance().context;
		writeBoolean("profile_default_activated", profileActivated, ctx);
	}

	public static void setLastKnownFirmwareVersion(String version) {
		writeString("last_known_firmware_version", version, NxCore.getInstance().context);
	}

	@SuppressLint("NewApi")
	private static void writeIntAsync(String key, int value, Context ctx) {
		initPrefs(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		// apply exists from API level 9 on, and the SuppressLint annotation covers this guarded
		// call. apply updates the in-memory values at once and writes to disk in the background,
		// while older platforms fall back to the blocking commit.
		if(android.os.Build.VERSION.SDK_INT >= 9)
		{
			editor.apply();
		}
		else
		{
			editor.commit();
		}
	}

	/**
	 * Stores whether low-storage mode is on.
	 * @param actualReachedThreshold
	 */
	public static void setLowStorageModeOn(boolean actualReachedThreshold) {
		// isLowStorageModeOn returns exactly this stored flag.
		writeBoolean("low_storage_mode_on", actualReachedThreshold, NxCore.getInstance().context);
	}

	public static void setPassiveModule(boolean isPassiveModule, Context ctx) {
		writeBoolean("passive_module", isPassiveModule, ctx);
	}

	public static boolean isPassiveModule(Context ctx) {
		initPrefs(ctx);
		// When passive_module has never been written, the result comes from the stored
		// eula_accepted flag, which defaults to false.
		if (prefs.contains("passive_module")) {
			return prefs.getBoolean("passive_module", false);
		}
		return prefs.getBoolean("eula_accepted", false);
	}

	public static void setGpsCurrentDay(int currentDay) {
		// Written asynchronously like the other GPS counters. getGpsCurrentDay returns -1 until
		// this has stored a value.
		writeIntAsync("gps_current_day", currentDay, NxCore.getInstance().context);
	}

	public static void setMemoryThreshold(long memoryThreshold) {
		writeLong("memory_threshold", memoryThreshold, NxCore.getInstance().context);
	}

	public static void setMockLocationsAllowed(Boolean allowed) {
		Context ctx = NxCore.getInstance().context;
		writeBoolean("mock_locations_allowed", allowed, ctx);
	}

	public static void setLastKnownOsVersion(String version) {
		writeString("last_known_os_version", version, NxCore.getInstance().context);
	}

	public static void setDataPlanLimitReached(boolean b) {
		writeBoolean("data_plan_limit_reached", b, NxCore.getInstance().context);
	}

	public static void setGpsAllowed(boolean allowed, Context ctx) {
		writeBoolean("gps_allowed", allowed, ctx);
	}

	public static boolean isAllowDataTransferRoaming() {
		return SettingsStore.readBoolean("allow_data_transfer_roaming", false, NxCore.getInstance().context);
	}
	
	public static boolean isGpsAllowed(Context ctx) {
		// gps_allowed defaults to true in both isGpsAllowed overloads.
		return SettingsStore.readBoolean("gps_allowed", true, ctx);
	}

	public static String getServerVersionTag(Context ctx) {
		// Returns null when no tag is stored.
		return SettingsStore.readString("server_version_tag", null, ctx);
	}

	public static void setGpsCurrentHour(int currentHour) {
		// Written asynchronously. getGpsCurrentHour returns -1 until this has stored a value.
		writeIntAsync("gps_current_hour", currentHour, NxCore.getInstance().context);
	}

	public static void setLastKnownApn(String apn) {
		writeString("last_known_apn", apn, NxCore.getInstance().context);
	}

	public static void setDataPlanThresholdReached(boolean b) {
		writeBoolean("data_plan_threshold_reached", b, NxCore.getInstance().context);
	}

	public static void setStartServiceWithForegroundPriority(boolean enabled, Context ctx) {
		writeBoolean("start_service_with_foreground_priority", enabled, ctx);
	}

	public static boolean isTriggersEnabled() {
		// Delegates to the Context overload.
		return isTriggersEnabled(NxCore.getInstance().context);
	}

	public static String getServerExpirationDate(Context ctx) {
		return SettingsStore.readString("server_expiration_date", null, ctx);
	}

	public static void setLastServerResponseCode(int responseCode) {
		writeInt("last_server_response_code", responseCode, NxCore.getInstance().context);
	}

	public static void setPermanentNotificationTouch(String transport) {
		writeString("permanent_notification_touch", transport, NxCore.getInstance().context);
	}

	public static void setDebugGpsQuotaWhilePlugged(boolean quotaWhilePlugged) {
		writeBoolean("debug_gps_quota_while_plugged", quotaWhilePlugged, NxCore.getInstance().context);
	}

	public static void setTriggerPreconditionCancelJobs(boolean cancelJobs, Context ctx) {
		writeBoolean("trigger_precondition_cancel_jobs", cancelJobs, ctx);
	}

	public static boolean isPassiveModule() {
		return isPassiveModule(NxCore.getInstance().context);
	}

	public static long getNextSendTimeMillis() {
		// Returns 0 until setNextSendTimeMillis stores a time.
		return SettingsStore.readLong("random_send_seconds", 0, NxCore.getInstance().context);
	}

	public static Boolean getStartServiceWithForegroundPriority(Context ctx) {
		return readBoolean("start_service_with_foreground_priority", NxConfig.StartServiceWithForegroundPriority, ctx);
	}

	public static void setLastServerTimezoneOffset(int timezoneOff) {
		Context ctx = NxCore.getInstance().context;
		// Stores the offset so that getLastServerTimezoneOffset can tell a stored 0 from an absent
		// value.
		writeInt("last_server_timezone_offset", timezoneOff, NxCore.getInstance().context);
	}

	public static Boolean getTriggerPreconditionCancelJobs(Context ctx) {
		return readBoolean("trigger_precondition_cancel_jobs", NxConfig.useTriggerPreconditions, ctx);
	}

	public static void setDebugLogLevel(int logLevel) {
		writeInt("debug_log_level", logLevel, NxCore.getInstance().context);
	}

	public static boolean isGpsAllowed() {
		return SettingsStore.readBoolean("gps_allowed", true, NxCore.getInstance().context);
	}

	public static Integer getTriggerPreconditionBatteryLevel(Context ctx) {
		// Defaults to 15 when no level has been stored.
		return readInt("trigger_precondition_battery_level", 15, ctx);
	}

	public static void setPermanentNotification(int type) {
		setPermanentNotification(type, NxCore.getInstance().context);
	}

	/**
	 * Returns true if radio log is saved
	 */
	public static boolean isSaveRadioLog()
	{
		return SettingsStore.readBoolean("save_radio_log", false, NxCore.getInstance().context);
	}

	public static boolean isZipUnderWifi() {
		Context ctx = NxCore.getInstance().context;
		// An unset value follows NxConfig.zipFilesUnderWifi.
		return readBoolean("zip_under_wifi", NxConfig.zipFilesUnderWifi, ctx);
	}

	/**
	 * Check if cellular data plan is configured.
	 * @return true if cellular data plan is configured.
	 */
	public static boolean isDataPlanConfigured(Context ctx) {
		return readBoolean("data_plan_configured", false, ctx);
	}

	/**
	 * @return the monthly cellular data plan
	 */
	public static long getDataPlan(Context ctx)
	{
		// Uses the same default that resetDataPlan applies to the old cellular_month_threshold
		// key, so migrating an absent old key stores the value this getter would return anyway.
		return readLong("data_plan", 2147483648L, ctx);
	}

	public static boolean isPassiveIpPcap() {
		return readBoolean("passive_ip_pcap", false, NxCore.getInstance().context);
	}

	public static long getCellularDayDataPlan(Context ctx) {
		// This default applies until configureDataPlan or setCellularDayDataPlan writes the key.
		return readLong("cellular_day_data_plan", 69206016L, ctx);
	}

	public static boolean isPassiveL3Pcap() {
		return readBoolean("passive_l3_pcap", false, NxCore.getInstance().context);
	}

	public static long getRoamingMonthCellDataPlan(Context ctx) {
		// Matches the default that resetDataPlan uses for roaming_month_cell_threshold, so copying
		// an absent old key leaves the result unchanged.
		return readLong("roaming_month_cell_data_plan", 20971520L, ctx);
	}

	public static String getSkipVersion() {
		// Returns the empty string when nothing is stored, including after removeLegacyKeys.
		return SettingsStore.readString("skip_version", "", NxCore.getInstance().context);
	}

	public static int getGpsDailyQuota() {
		return readInt("gps_daily_quota", 0, NxCore.getInstance().context);
	}

	public static int getDataPlanStartDay(Context ctx) {
		return readInt("data_plan_start_day", 1, ctx);
	}

	public static int getGpsHourlyQuota() {
		return readInt("gps_hourly_quota", 0, NxCore.getInstance().context);
	}

	public static long getDataPlanWarningThreshold(Context ctx) {
		return readLong( "data_plan_warning_threshold", 90, ctx);
	}

	public static int getGpsCurrentDay() {
		return readInt("gps_current_day", -1, NxCore.getInstance().context);
	}

	public static Boolean getDebugLogs(Context ctx) {
		return readBoolean("debug_logs", false, ctx);
	}

	public static int getGpsCurrentHour() {
		return readInt("gps_current_hour", -1, NxCore.getInstance().context);
	}

	public static long getInstallTimestamp(Context ctx) {
		return readLong("install_timestamp", 0L, ctx);
	}

	public static int getLastServerResponseCode() {
		// Returns 200 until setLastServerResponseCode stores a code.
		return readInt("last_server_response_code", 200, NxCore.getInstance().context);
	}

	public static int getPermanentNotification(Context ctx) {
		// The default is the string form of the index for PermanentNotificationType.one, so an
		// unset key goes through the same parse path as a stored one. A stored value that is not a
		// decimal integer makes Integer.parseInt throw NumberFormatException.
		String permNotString = readString("permanent_notification", String.valueOf(PermanentNotificationType.toIndex(PermanentNotificationType.one)), ctx);
		// Converts the parsed index back with fromParcel, the counterpart of the toIndex call in
		// setPermanentNotification.
		return PermanentNotificationType.fromParcel(Integer.parseInt(permNotString));
	}

	public static String getLastKnownVersion() {
		return readString("last_known_version", null, NxCore.getInstance().context);
	}

	private static void initPrefs(Context ctx) {
		// The lock lets only one thread open the file and run the migration. Calls after that see
		// a non-null prefs and skip the whole block.
		synchronized (prefsLock) {
			if (prefs == null) 
			{

				// MODE_PRIVATE keeps the file readable only by this application.
				prefs = ctx.getSharedPreferences("NxSettingsPrefs", Context.MODE_PRIVATE);

				// Migration code: convert boolean to string.
				if (prefs.contains("persistent_notification")) {
					// readBoolean, setPermanentNotification and removeKey all call initPrefs
					// again. Java monitors are reentrant and prefs is already assigned, so these
					// nested calls return at once instead of recursing or deadlocking.
					boolean old = readBoolean("persistent_notification", false, ctx);
					if (old) {
						// An old value of true becomes type two. An old value of false leaves
						// permanent_notification unset, so the getter's default of type one
						// applies.
						setPermanentNotification(PermanentNotificationType.two, ctx);
					}
					// Removing the old key means the migration finds nothing to convert on later
					// openings.
					removeKey("persistent_notification", ctx);
				}
			}
		}
	}

	public static Integer getLastServerTimezoneOffset() {
		initPrefs(NxCore.getInstance().context);
		// Returns null when no offset was ever stored, which getInt's default of 0 could not
		// express.
		if (prefs.contains("last_server_timezone_offset")) {
			return prefs.getInt("last_server_timezone_offset", 0);
		} else {
			return null;
		}
	}

	public static String getServerEndPoint() {
		// Returns null when no end point is stored.
		return SettingsStore.readString("server_end_point", null, NxCore.getInstance().context);
	}

	public static int getServerCompanyId() {
		// Returns 0 when no company id is stored.
		return SettingsStore.readInt("server_company_id", 0, NxCore.getInstance().context);
	}

	public static String getServerVersionTag() {
		return SettingsStore.readString("server_version_tag", null, NxCore.getInstance().context);
	}

	public static String getLastKnownFirmwareVersion() {
		return readString("last_known_firmware_version", null, NxCore.getInstance().context);
	}

	public static String getLastKnownOsVersion() {
		return readString("last_known_os_version", null, NxCore.getInstance().context);
	}

	public static String getLastKnownApn() {
		return readString("last_known_apn", null, NxCore.getInstance().context);
	}
}

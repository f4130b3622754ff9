package ch.dorlevan.nxdroid.lib;

import android.content.Context;

import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.model.PermanentNotificationType;
import ch.dorlevan.nxdroid.core.subscribers.AppSettingsSubscriber;

/**
 * The settings of the library for the app: user choices kept by the engine's SettingsStore and the
 * fixed choices of this build (NxConfig). Setters that the running engine must follow tell it
 * through the app settings subscriber.
 */
public final class Settings {

	private Settings() {
	}

	/** Tells the running engine that a setting changed. */
	private static void settingsChanged() {
		NxCore core = NxCore.getInstance();
		if (core != null && core.subscribers != null && core.subscribers.appSettingsSubscriber != null) {
			core.subscribers.appSettingsSubscriber.publish(AppSettingsSubscriber.Message.MSG_SETTINGS_CHANGED);
		}
	}

	// ---- user choices ----

	/** True when the engine monitors the network in the background (the passive module). */
	public static boolean getBackgroundMonitoring(Context context) {
		return SettingsStore.isPassiveModule(context);
	}

	public static void setBackgroundMonitoring(boolean enabled, Context context) {
		SettingsStore.setPassiveModule(enabled, context);
		settingsChanged();
	}

	/** True when scheduled test jobs are cancelled while a call is in course. */
	public static boolean getCancelScheduledJobsDuringCallEnabled(Context context) {
		return Boolean.TRUE.equals(SettingsStore.getTriggerPreconditionCancelJobs(context));
	}

	public static void setCancelScheduledJobsDuringCallEnabled(boolean enabled, Context context) {
		SettingsStore.setTriggerPreconditionCancelJobs(enabled, context);
	}

	/** The battery level (percent) below which scheduled test jobs do not start. */
	public static int getJobScheduleBatteryLevel(Context context) {
		Integer level = SettingsStore.getTriggerPreconditionBatteryLevel(context);
		return level != null ? level : 0;
	}

	public static void setJobScheduleBatteryLevel(int level, Context context) {
		SettingsStore.setTriggerPreconditionBatteryLevel(level, context);
	}

	/** True when scheduled (triggered) test jobs run. */
	public static boolean getScheduledTestsEnabled(Context context) {
		return SettingsStore.isTriggersEnabled(context);
	}

	public static void setScheduledTestsEnabled(boolean enabled, Context context) {
		SettingsStore.setTriggersEnabled(enabled, context);
		settingsChanged();
	}

	/** True when log files are uploaded only on the user's request. */
	public static boolean getManualUploadLogFiles(Context context) {
		return !SettingsStore.isAutomaticallyUploadLogs(context);
	}

	public static void setManualUploadLogFiles(boolean manual, Context context) {
		SettingsStore.setAutomaticallyUploadLogs(!manual, context);
	}

	/** True when diagnostic (debug) logs are collected. */
	public static boolean getDiagnosticInformationEnabled(Context context) {
		return Boolean.TRUE.equals(SettingsStore.getDebugLogs(context));
	}

	public static void setDiagnosticInformationEnabled(boolean enabled, Context context) {
		SettingsStore.setDebugLogs(enabled, context);
	}

	public static boolean getGpsAllowed(Context context) {
		return SettingsStore.isGpsAllowed(context);
	}

	public static void setGpsAllowed(boolean allowed, Context context) {
		SettingsStore.setGpsAllowed(allowed, context);
		settingsChanged();
	}

	/** True when the monitoring service runs in the foreground with its notification. */
	public static boolean getStartServiceWithForegroundPriority(Context context) {
		return Boolean.TRUE.equals(SettingsStore.getStartServiceWithForegroundPriority(context));
	}

	public static void setStartServiceWithForegroundPriority(boolean enabled, Context context) {
		SettingsStore.setStartServiceWithForegroundPriority(enabled, context);
		settingsChanged();
	}

	/** What the persistent notification of the service shows. */
	public static Types.PersistentNotificationType getPersistentNotificationType(Context context) {
		return SettingsStore.getPermanentNotification(context) == PermanentNotificationType.two
				? Types.PersistentNotificationType.DataPlanUsage : Types.PersistentNotificationType.None;
	}

	public static void setPersistentNotificationType(Types.PersistentNotificationType type, Context context) {
		SettingsStore.setPermanentNotification(type == Types.PersistentNotificationType.DataPlanUsage
				? PermanentNotificationType.two : PermanentNotificationType.one, context);
		settingsChanged();
	}

	// ---- data plan ----

	public static boolean getDataPlanConfigured(Context context) {
		return SettingsStore.isDataPlanConfigured(context);
	}

	/** The monthly mobile data plan in bytes. */
	public static long getMobileDataPlan(Context context) {
		return SettingsStore.getDataPlan(context);
	}

	/** The day of the month on which the data plan starts again. */
	public static int getMobileDataPlanStartDay(Context context) {
		return SettingsStore.getDataPlanStartDay(context);
	}

	/** Sets the monthly plan (bytes) and the day it starts. */
	public static void setMobileDataPlan(long bytes, int startDay, Context context) {
		SettingsStore.configureDataPlan(bytes, startDay, context);
		settingsChanged();
	}

	public static void setDayMobileDataPlan(long bytes, Context context) {
		SettingsStore.setCellularDayDataPlan(bytes, context);
	}

	/** The usage at which the user is warned before the plan is used up. */
	public static long getMobileDataPlanThreshold(Context context) {
		return SettingsStore.getDataPlanWarningThreshold(context);
	}

	public static void setMobileDataPlanThreshold(long threshold, Context context) {
		SettingsStore.setDataPlanWarningThreshold(threshold, context);
		settingsChanged();
	}

	/** The monthly mobile data plan in roaming, in bytes. */
	public static long getRoamingDataPlan(Context context) {
		return SettingsStore.getRoamingMonthCellDataPlan(context);
	}

	// ---- fixed choices of this build ----

	/** True when the operator's data plan counts uploaded bytes too. */
	public static boolean getCountUploadInDataPlan() {
		return NxConfig.operatorDataPlanCountsUpload;
	}

	public static boolean getEnableNotificationsByDefault() {
		return NxConfig.enableNotificationsByDefault;
	}

	public static boolean getHideAllMapViews() {
		return NxConfig.hideAllMapViews;
	}

	public static boolean getHideTechnologyTabOnMyNetwork() {
		return NxConfig.hideTechnologyTabOnMyNetwork;
	}

	public static boolean getShowServerErrorDescription() {
		return NxConfig.ShowServerErrorDescription;
	}

	/** Extra job details are shown in debug builds. */
	public static boolean getShowExtraJobInfo() {
		return NxConfig.IsDebugBuild;
	}

	/** The signal strength (dBm) drawn at the bottom of the signal charts: the heat map's red level. */
	public static int getMinSignalStrengthValue() {
		return NxConfig.HeatMapRedThreshold;
	}

	/** The signal strength (dBm) drawn at the top of the signal charts: the heat map's green level. */
	public static int getMaxSignalStrengthValue() {
		return NxConfig.HeatMapGreenThreshold;
	}

	/** The version of the library, with the server's version tag when there is one. */
	public static String getVersion(Context context) {
		return NxCore.buildVersionString(SettingsStore.getServerVersionTag(context));
	}
}

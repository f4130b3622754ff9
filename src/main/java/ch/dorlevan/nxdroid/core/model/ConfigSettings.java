/*
 * Plain holder of settings values with no methods, so any parsing, defaulting or validation
 * happens in the code that fills or reads it. Flags, quotas, thresholds, periods and version info
 * sit alongside the jobs and operators lists.
 */
package ch.dorlevan.nxdroid.core.model;

import java.util.List;

import ch.dorlevan.nxdroid.core.net.JobInfo;
import ch.dorlevan.nxdroid.core.net.OperatorInfo;

/**
 * Boxed fields are null when unset. allowHeatMapRequests is primitive, so unset means 0, which
 * is Config.HeatMapSetting.DISABLED.
 */
public final class ConfigSettings {
	public Boolean activeLicense;
	public Boolean activeIpPcap;
	public Boolean passiveLicense;
	public Boolean automaticUpdate;
	public Boolean operatorWhiteListEnabled;
	public Boolean gpsQuotaEnabled;
	
	public int allowHeatMapRequests;
	
	public String versionFileUrl;
	public String version;
	public Integer gpsDayQuota;
	
	public Integer gpsHourQuota;
	public Integer radioUploadThreshold;
	public Integer staticRefreshPeriod;
	public Integer radioDownloadThreshold;
	
	public Integer ipDownloadThreshold;
	public Integer ipUploadThreshold;
	public Integer gpsLowBatteryValue;
	
	public Integer userProfile;
	public Integer batteryDrainageEventPercentage;
	public Integer batteryDrainageEventPeriod;
	public Integer smsSessionDuration;
	public Integer debugLevel;
	public Integer diagnosticLogSeconds;
	
	public Boolean profileActivated;
	
	public Boolean activeLayer3Pcap;
	
	/**
	 * Like the boxed fields, both lists are null until assigned, because nothing here creates
	 * them.
	 */
	public List<JobInfo> jobs;
	
	public List<OperatorInfo> operators;
}

package ch.dorlevan.nxdroid.core.persistence.entities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * The configuration the server gave one install: licences and what they allow, thresholds, GPS quotas, refresh periods and update information.
 */
public class Config extends Entity {

	@Column(primaryKey = true, name = "install_id", type = Column.Type.String)
	public static final Object INSTALL_ID = new Object();

	@Column(name = "client_id", type = Column.Type.String)
	public static final Object CLIENT_ID = new Object();

	@Column(name = "active_license", type = Column.Type.Boolean)
	public static final Object ACTIVE_LICENSE = new Object();

	@Column(name = "passive_license", type = Column.Type.Boolean)
	public static final Object PASSIVE_LICENSE = new Object();

	@Column(name = "active_ip_pcap", type = Column.Type.Boolean)
	public static final Object ACTIVE_IP_PCAP = new Object();

	@Column(name = "active_layer3_pcap", type = Column.Type.Boolean)
	public static final Object ACTIVE_LAYER3_PCAP = new Object();

	@Column(name = "qoe_status", type = Column.Type.Integer)
	public static final Object QOE_STATUS = new Object();

	@Column(name = "qos_status", type = Column.Type.Integer)
	public static final Object QOS_STATUS = new Object();

	@Column(name = "slave", type = Column.Type.Boolean)
	public static final Object SLAVE = new Object();

	@Column(name = "activity_radio_upload_threshold", type = Column.Type.Integer)
	public static final Object ACTIVITY_RADIO_UPLOAD_THRESHOLD = new Object();

	@Column(name = "activity_radio_download_threshold", type = Column.Type.Integer)
	public static final Object ACTIVITY_RADIO_DOWNLOAD_THRESHOLD = new Object();

	@Column(name = "activity_ip_upload_threshold", type = Column.Type.Integer)
	public static final Object ACTIVITY_IP_UPLOAD_THRESHOLD = new Object();

	@Column(name = "activity_ip_download_threshold", type = Column.Type.Integer)
	public static final Object ACTIVITY_IP_DOWNLOAD_THRESHOLD = new Object();

	@Column(name = "dynamic_refresh_period", type = Column.Type.Integer)
	public static final Object DYNAMIC_REFRESH_PERIOD = new Object();

	@Column(name = "static_refresh_period", type = Column.Type.Integer)
	public static final Object STATIC_REFRESH_PERIOD = new Object();

	@Column(name = "last_dynamic_refresh_timestamp", type = Column.Type.String)
	public static final Object LAST_DYNAMIC_REFRESH_TIMESTAMP = new Object();

	@Column(name = "last_static_refresh_timestamp", type = Column.Type.String)
	public static final Object LAST_STATIC_REFRESH_TIMESTAMP = new Object();

	@Column(name = "reload_dynamic_config", type = Column.Type.Boolean)
	public static final Object RELOAD_DYNAMIC_CONFIG = new Object();

	@Column(name = "reload_static_config", type = Column.Type.Boolean)
	public static final Object RELOAD_STATIC_CONFIG = new Object();

	@Column(name = "gps_quota_enabled", type = Column.Type.Boolean)
	public static final Object GPS_QUOTA_ENABLED = new Object();

	@Column(name = "gps_hour_quota", type = Column.Type.Integer)
	public static final Object GPS_HOUR_QUOTA = new Object();

	@Column(name = "gps_day_quota", type = Column.Type.Integer)
	public static final Object GPS_DAY_QUOTA = new Object();

	@Column(name = "gps_low_battery_value", type = Column.Type.Integer)
	public static final Object GPS_LOW_BATTERY_VALUE = new Object();

	@Column(name = "allow_heat_map_requests", type = Column.Type.Integer)
	public static final Object ALLOW_HEAT_MAP_REQUESTS = new Object();

	@Column(name = "battery_drainage_event_percentage", type = Column.Type.Integer)
	public static final Object BATTERY_DRAINAGE_EVENT_PERCENTAGE = new Object();

	@Column(name = "battery_drainage_event_period", type = Column.Type.Integer)
	public static final Object BATTERY_DRAINAGE_EVENT_PERIOD = new Object();

	@Column(name = "sms_session_duration", type = Column.Type.Integer)
	public static final Object SMS_SESSION_DURATION = new Object();

	@Column(name = "user_profile", type = Column.Type.String)
	public static final Object USER_PROFILE = new Object();

	@Column(name = "user_profile_url", type = Column.Type.String)
	public static final Object USER_PROFILE_URL = new Object();

	@Column(name = "version_number", type = Column.Type.String)
	public static final Object VERSION_NUMBER = new Object();

	@Column(name = "version_metadata", type = Column.Type.String)
	public static final Object VERSION_METADATA = new Object();

	@Column(name = "version_file_url", type = Column.Type.String)
	public static final Object VERSION_FILE_URL = new Object();

	@Column(name = "operator_white_list_enabled", type = Column.Type.Boolean)
	public static final Object OPERATOR_WHITE_LIST_ENABLED = new Object();

	public String getInstallId() {
		return (String) this.get(INSTALL_ID);
	}

	public void setInstallId(String value) {
		this.set(INSTALL_ID, value);
	}

	public String getClientId() {
		return (String) this.get(CLIENT_ID);
	}

	public void setClientId(String value) {
		this.set(CLIENT_ID, value);
	}

	public Boolean getActiveLicense() {
		return (Boolean) this.get(ACTIVE_LICENSE);
	}

	public void setActiveLicense(Boolean value) {
		this.set(ACTIVE_LICENSE, value);
	}

	public Boolean getPassiveLicense() {
		return (Boolean) this.get(PASSIVE_LICENSE);
	}

	public void setPassiveLicense(Boolean value) {
		this.set(PASSIVE_LICENSE, value);
	}

	public Boolean getActiveIpPcap() {
		return (Boolean) this.get(ACTIVE_IP_PCAP);
	}

	public void setActiveIpPcap(Boolean value) {
		this.set(ACTIVE_IP_PCAP, value);
	}

	public Boolean getActiveLayer3Pcap() {
		return (Boolean) this.get(ACTIVE_LAYER3_PCAP);
	}

	public void setActiveLayer3Pcap(Boolean value) {
		this.set(ACTIVE_LAYER3_PCAP, value);
	}

	public Integer getQoeStatus() {
		return (Integer) this.get(QOE_STATUS);
	}

	public void setQoeStatus(Integer value) {
		this.set(QOE_STATUS, value);
	}

	public Integer getQosStatus() {
		return (Integer) this.get(QOS_STATUS);
	}

	public void setQosStatus(Integer value) {
		this.set(QOS_STATUS, value);
	}

	public Boolean getSlave() {
		return (Boolean) this.get(SLAVE);
	}

	public void setSlave(Boolean value) {
		this.set(SLAVE, value);
	}

	public Integer getActivityRadioUploadThreshold() {
		return (Integer) this.get(ACTIVITY_RADIO_UPLOAD_THRESHOLD);
	}

	public void setActivityRadioUploadThreshold(Integer value) {
		this.set(ACTIVITY_RADIO_UPLOAD_THRESHOLD, value);
	}

	public Integer getActivityRadioDownloadThreshold() {
		return (Integer) this.get(ACTIVITY_RADIO_DOWNLOAD_THRESHOLD);
	}

	public void setActivityRadioDownloadThreshold(Integer value) {
		this.set(ACTIVITY_RADIO_DOWNLOAD_THRESHOLD, value);
	}

	public Integer getActivityIpUploadThreshold() {
		return (Integer) this.get(ACTIVITY_IP_UPLOAD_THRESHOLD);
	}

	public void setActivityIpUploadThreshold(Integer value) {
		this.set(ACTIVITY_IP_UPLOAD_THRESHOLD, value);
	}

	public Integer getActivityIpDownloadThreshold() {
		return (Integer) this.get(ACTIVITY_IP_DOWNLOAD_THRESHOLD);
	}

	public void setActivityIpDownloadThreshold(Integer value) {
		this.set(ACTIVITY_IP_DOWNLOAD_THRESHOLD, value);
	}

	public Integer getDynamicRefreshPeriod() {
		return (Integer) this.get(DYNAMIC_REFRESH_PERIOD);
	}

	public void setDynamicRefreshPeriod(Integer value) {
		this.set(DYNAMIC_REFRESH_PERIOD, value);
	}

	public Integer getStaticRefreshPeriod() {
		return (Integer) this.get(STATIC_REFRESH_PERIOD);
	}

	public void setStaticRefreshPeriod(Integer value) {
		this.set(STATIC_REFRESH_PERIOD, value);
	}

	public String getLastDynamicRefreshTimestamp() {
		return (String) this.get(LAST_DYNAMIC_REFRESH_TIMESTAMP);
	}

	public void setLastDynamicRefreshTimestamp(String value) {
		this.set(LAST_DYNAMIC_REFRESH_TIMESTAMP, value);
	}

	public String getLastStaticRefreshTimestamp() {
		return (String) this.get(LAST_STATIC_REFRESH_TIMESTAMP);
	}

	public void setLastStaticRefreshTimestamp(String value) {
		this.set(LAST_STATIC_REFRESH_TIMESTAMP, value);
	}

	public Boolean getReloadDynamicConfig() {
		return (Boolean) this.get(RELOAD_DYNAMIC_CONFIG);
	}

	public void setReloadDynamicConfig(Boolean value) {
		this.set(RELOAD_DYNAMIC_CONFIG, value);
	}

	public Boolean getReloadStaticConfig() {
		return (Boolean) this.get(RELOAD_STATIC_CONFIG);
	}

	public void setReloadStaticConfig(Boolean value) {
		this.set(RELOAD_STATIC_CONFIG, value);
	}

	public Boolean getGpsQuotaEnabled() {
		return (Boolean) this.get(GPS_QUOTA_ENABLED);
	}

	public void setGpsQuotaEnabled(Boolean value) {
		this.set(GPS_QUOTA_ENABLED, value);
	}

	public Integer getGpsHourQuota() {
		return (Integer) this.get(GPS_HOUR_QUOTA);
	}

	public void setGpsHourQuota(Integer value) {
		this.set(GPS_HOUR_QUOTA, value);
	}

	public Integer getGpsDayQuota() {
		return (Integer) this.get(GPS_DAY_QUOTA);
	}

	public void setGpsDayQuota(Integer value) {
		this.set(GPS_DAY_QUOTA, value);
	}

	public Integer getGpsLowBatteryValue() {
		return (Integer) this.get(GPS_LOW_BATTERY_VALUE);
	}

	public void setGpsLowBatteryValue(Integer value) {
		this.set(GPS_LOW_BATTERY_VALUE, value);
	}

	public Integer getAllowHeatMapRequests() {
		return (Integer) this.get(ALLOW_HEAT_MAP_REQUESTS);
	}

	public void setAllowHeatMapRequests(Integer value) {
		this.set(ALLOW_HEAT_MAP_REQUESTS, value);
	}

	public Integer getBatteryDrainageEventPercentage() {
		return (Integer) this.get(BATTERY_DRAINAGE_EVENT_PERCENTAGE);
	}

	public void setBatteryDrainageEventPercentage(Integer value) {
		this.set(BATTERY_DRAINAGE_EVENT_PERCENTAGE, value);
	}

	public Integer getBatteryDrainageEventPeriod() {
		return (Integer) this.get(BATTERY_DRAINAGE_EVENT_PERIOD);
	}

	public void setBatteryDrainageEventPeriod(Integer value) {
		this.set(BATTERY_DRAINAGE_EVENT_PERIOD, value);
	}

	public Integer getSmsSessionDuration() {
		return (Integer) this.get(SMS_SESSION_DURATION);
	}

	public void setSmsSessionDuration(Integer value) {
		this.set(SMS_SESSION_DURATION, value);
	}

	public String getUserProfile() {
		return (String) this.get(USER_PROFILE);
	}

	public void setUserProfile(String value) {
		this.set(USER_PROFILE, value);
	}

	public String getUserProfileUrl() {
		return (String) this.get(USER_PROFILE_URL);
	}

	public void setUserProfileUrl(String value) {
		this.set(USER_PROFILE_URL, value);
	}

	public String getVersionNumber() {
		return (String) this.get(VERSION_NUMBER);
	}

	public void setVersionNumber(String value) {
		this.set(VERSION_NUMBER, value);
	}

	public String getVersionMetadata() {
		return (String) this.get(VERSION_METADATA);
	}

	public void setVersionMetadata(String value) {
		this.set(VERSION_METADATA, value);
	}

	public String getVersionFileUrl() {
		return (String) this.get(VERSION_FILE_URL);
	}

	public void setVersionFileUrl(String value) {
		this.set(VERSION_FILE_URL, value);
	}

	/**
	 * Whether the server limits the install to the operators of its white list.
	 */
	public Boolean getOperatorWhiteListEnabled() {
		return (Boolean) this.get(OPERATOR_WHITE_LIST_ENABLED);
	}

	public void setOperatorWhiteListEnabled(Boolean value) {
		this.set(OPERATOR_WHITE_LIST_ENABLED, value);
	}

	/**
	 * Both licences unset or false means the install has no licence.
	 */
	public Boolean getHaveLicense() {
		return Boolean.valueOf(Boolean.TRUE.equals(getActiveLicense()) || Boolean.TRUE.equals(getPassiveLicense()));
	}

	/**
	 * The QoE status is a set of flags from the server: 1 allows passive sessions, 2 feedback
	 * sessions. No status allows nothing, and a slave install (another app logs) runs no passive
	 * session.
	 */
	public Boolean getPassiveSessionsAllowed() {
		return Boolean.valueOf(hasFlag(getQoeStatus(), 1) && !Boolean.TRUE.equals(getSlave()));
	}

	public Boolean getFeedbackSessionsAllowed() {
		return Boolean.valueOf(hasFlag(getQoeStatus(), 2));
	}

	/**
	 * The QoS status is a set of flags from the server: 1 allows scheduled and manual tests, 2
	 * one-button tests.
	 */
	public Boolean getActiveTestAllowed() {
		return Boolean.valueOf(hasFlag(getQosStatus(), 1));
	}

	public Boolean getOneButtonTestAllowed() {
		return Boolean.valueOf(hasFlag(getQosStatus(), 2));
	}

	private static boolean hasFlag(Integer status, int flag) {
		return status != null && (status.intValue() & flag) != 0;
	}

	/**
	 * Whether the app may ask the server for heat maps, stored as its code.
	 */
	public static final class HeatMapSetting {
		public static final int DISABLED = 0;
		public static final int DEFAULT = 1;
		public static final int WIFI_ONLY = 2;
		public static final int ALWAYS = 3;

		private HeatMapSetting() {
		}

		/**
		 * Reads the server's value: a code, or one of the names; anything else gives DEFAULT.
		 */
		public static int parse(String value) {
			if (value == null) {
				return DEFAULT;
			}
			String v = value.trim();
			if ("disabled".equalsIgnoreCase(v) || "false".equalsIgnoreCase(v)) {
				return DISABLED;
			}
			if ("wifi".equalsIgnoreCase(v) || "wifi_only".equalsIgnoreCase(v)) {
				return WIFI_ONLY;
			}
			if ("always".equalsIgnoreCase(v) || "true".equalsIgnoreCase(v)) {
				return ALWAYS;
			}
			try {
				int code = Integer.parseInt(v);
				return code >= DISABLED && code <= ALWAYS ? code : DEFAULT;
			} catch (NumberFormatException e) {
				return DEFAULT;
			}
		}
	}

}

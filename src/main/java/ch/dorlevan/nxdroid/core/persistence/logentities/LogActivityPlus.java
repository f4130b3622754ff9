package ch.dorlevan.nxdroid.core.persistence.logentities;

import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.nxdroid.core.model.License2;
import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Per second of a session (NxDroid Plus): whether the user, the radio and IP traffic were active, with the thresholds used to tell.
 */
public class LogActivityPlus extends Entity {

	@Column(primaryKey = true, name = "session_id", type = Column.Type.Integer)
	public static final Object SESSION_ID = new Object();

	@Column(primaryKey = true, name = "secs_elapsed", type = Column.Type.Integer)
	public static final Object SECS_ELAPSED = new Object();

	@Column(name = "install_id", type = Column.Type.String)
	public static final Object INSTALL_ID = new Object();

	@Column(name = "license", type = Column.Type.Integer)
	public static final Object LICENSE = new Object();

	@Column(name = "session_trigger", type = Column.Type.Integer)
	public static final Object SESSION_TRIGGER = new Object();

	@Column(name = "user_profile", type = Column.Type.String)
	public static final Object USER_PROFILE = new Object();

	@Column(name = "version", type = Column.Type.String)
	public static final Object VERSION = new Object();

	@Column(name = "user_activity", type = Column.Type.Boolean)
	public static final Object USER_ACTIVITY = new Object();

	@Column(name = "activity_radio_up", type = Column.Type.Boolean)
	public static final Object ACTIVITY_RADIO_UP = new Object();

	@Column(name = "activity_radio_down", type = Column.Type.Boolean)
	public static final Object ACTIVITY_RADIO_DOWN = new Object();

	@Column(name = "activity_ip_up", type = Column.Type.Boolean)
	public static final Object ACTIVITY_IP_UP = new Object();

	@Column(name = "activity_ip_down", type = Column.Type.Boolean)
	public static final Object ACTIVITY_IP_DOWN = new Object();

	@Column(name = "activity_radio_upload_threshold", type = Column.Type.Integer)
	public static final Object ACTIVITY_RADIO_UPLOAD_THRESHOLD = new Object();

	@Column(name = "activity_radio_download_threshold", type = Column.Type.Integer)
	public static final Object ACTIVITY_RADIO_DOWNLOAD_THRESHOLD = new Object();

	@Column(name = "activity_ip_upload_threshold", type = Column.Type.Integer)
	public static final Object ACTIVITY_IP_UPLOAD_THRESHOLD = new Object();

	@Column(name = "activity_ip_download_threshold", type = Column.Type.Integer)
	public static final Object ACTIVITY_IP_DOWNLOAD_THRESHOLD = new Object();

	public Integer getSessionId() {
		return (Integer) this.get(SESSION_ID);
	}

	public void setSessionId(Integer value) {
		this.set(SESSION_ID, value);
	}

	public Integer getSecsElapsed() {
		return (Integer) this.get(SECS_ELAPSED);
	}

	public void setSecsElapsed(Integer value) {
		this.set(SECS_ELAPSED, value);
	}

	public String getInstallId() {
		return (String) this.get(INSTALL_ID);
	}

	public void setInstallId(String value) {
		this.set(INSTALL_ID, value);
	}

	public License2 getLicense() {
		Integer code = (Integer) this.get(LICENSE);
		return code != null ? License2.fromParcel(code) : null;
	}

	public void setLicense(License2 value) {
		this.set(LICENSE, value != null ? Integer.valueOf(License2.toParcel(value)) : null);
	}

	public JobTrigger getSessionTrigger() {
		Integer code = (Integer) this.get(SESSION_TRIGGER);
		return code != null ? JobTrigger.fromInt(code) : null;
	}

	public void setSessionTrigger(JobTrigger value) {
		this.set(SESSION_TRIGGER, value != null ? Integer.valueOf(JobTrigger.toInt(value)) : null);
	}

	public String getUserProfile() {
		return (String) this.get(USER_PROFILE);
	}

	public void setUserProfile(String value) {
		this.set(USER_PROFILE, value);
	}

	public String getVersion() {
		return (String) this.get(VERSION);
	}

	public void setVersion(String value) {
		this.set(VERSION, value);
	}

	public Boolean getUserActivity() {
		return (Boolean) this.get(USER_ACTIVITY);
	}

	public void setUserActivity(Boolean value) {
		this.set(USER_ACTIVITY, value);
	}

	public Boolean getActivityRadioUp() {
		return (Boolean) this.get(ACTIVITY_RADIO_UP);
	}

	public void setActivityRadioUp(Boolean value) {
		this.set(ACTIVITY_RADIO_UP, value);
	}

	public Boolean getActivityRadioDown() {
		return (Boolean) this.get(ACTIVITY_RADIO_DOWN);
	}

	public void setActivityRadioDown(Boolean value) {
		this.set(ACTIVITY_RADIO_DOWN, value);
	}

	public Boolean getActivityIpUp() {
		return (Boolean) this.get(ACTIVITY_IP_UP);
	}

	public void setActivityIpUp(Boolean value) {
		this.set(ACTIVITY_IP_UP, value);
	}

	public Boolean getActivityIpDown() {
		return (Boolean) this.get(ACTIVITY_IP_DOWN);
	}

	public void setActivityIpDown(Boolean value) {
		this.set(ACTIVITY_IP_DOWN, value);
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

}

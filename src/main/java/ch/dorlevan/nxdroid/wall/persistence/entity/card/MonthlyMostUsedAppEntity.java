package ch.dorlevan.nxdroid.wall.persistence.entity.card;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * The most used app of a month: foreground seconds and traffic by network and state.
 */
public class MonthlyMostUsedAppEntity extends Entity {

	@Column(primaryKey = true, name = "card_id", type = Column.Type.Integer)
	public static final Object CARD_ID = new Object();

	public Integer getCardId() {
		return (Integer) get(CARD_ID);
	}

	public void setCardId(Integer cardId) {
		set(CARD_ID, cardId);
	}

	@Column(name = "app_name", type = Column.Type.String)
	public static final Object APP_NAME = new Object();

	public String getAppName() {
		return (String) get(APP_NAME);
	}

	public void setAppName(String appName) {
		set(APP_NAME, appName);
	}

	@Column(name = "foreground_seconds", type = Column.Type.Integer)
	public static final Object FOREGROUND_SECONDS = new Object();

	public Integer getForegroundSeconds() {
		return (Integer) get(FOREGROUND_SECONDS);
	}

	public void setForegroundSeconds(Integer foregroundSeconds) {
		set(FOREGROUND_SECONDS, foregroundSeconds);
	}

	@Column(name = "background_cellular_traffic", type = Column.Type.Long)
	public static final Object BACKGROUND_CELLULAR_TRAFFIC = new Object();

	public Long getBackgroundCellularTraffic() {
		return (Long) get(BACKGROUND_CELLULAR_TRAFFIC);
	}

	public void setBackgroundCellularTraffic(Long backgroundCellularTraffic) {
		set(BACKGROUND_CELLULAR_TRAFFIC, backgroundCellularTraffic);
	}

	@Column(name = "foreground_cellular_traffic", type = Column.Type.Long)
	public static final Object FOREGROUND_CELLULAR_TRAFFIC = new Object();

	public Long getForegroundCellularTraffic() {
		return (Long) get(FOREGROUND_CELLULAR_TRAFFIC);
	}

	public void setForegroundCellularTraffic(Long foregroundCellularTraffic) {
		set(FOREGROUND_CELLULAR_TRAFFIC, foregroundCellularTraffic);
	}

	@Column(name = "background_wifi_traffic", type = Column.Type.Long)
	public static final Object BACKGROUND_WIFI_TRAFFIC = new Object();

	public Long getBackgroundWifiTraffic() {
		return (Long) get(BACKGROUND_WIFI_TRAFFIC);
	}

	public void setBackgroundWifiTraffic(Long backgroundWifiTraffic) {
		set(BACKGROUND_WIFI_TRAFFIC, backgroundWifiTraffic);
	}

	@Column(name = "foreground_wifi_traffic", type = Column.Type.Long)
	public static final Object FOREGROUND_WIFI_TRAFFIC = new Object();

	public Long getForegroundWifiTraffic() {
		return (Long) get(FOREGROUND_WIFI_TRAFFIC);
	}

	public void setForegroundWifiTraffic(Long foregroundWifiTraffic) {
		set(FOREGROUND_WIFI_TRAFFIC, foregroundWifiTraffic);
	}

}

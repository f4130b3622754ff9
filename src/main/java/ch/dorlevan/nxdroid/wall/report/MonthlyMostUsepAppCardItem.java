package ch.dorlevan.nxdroid.wall.report;

import ch.dorlevan.nxdroid.wall.logic.CardType;

/**
 * The most used app of a month.
 */
public class MonthlyMostUsepAppCardItem extends CardItem {

	private final String appName;

	private final Integer foregroundSeconds;

	private final Long backgroundCellularTraffic;

	private final Long foregroundCellularTraffic;

	private final Long backgroundWifiTraffic;

	private final Long foregroundWifiTraffic;

	public MonthlyMostUsepAppCardItem(int cardId, long createdAt, String appName, Integer foregroundSeconds, Long backgroundCellularTraffic, Long foregroundCellularTraffic, Long backgroundWifiTraffic, Long foregroundWifiTraffic) {
		super(cardId, createdAt);
		this.appName = appName;
		this.foregroundSeconds = foregroundSeconds;
		this.backgroundCellularTraffic = backgroundCellularTraffic;
		this.foregroundCellularTraffic = foregroundCellularTraffic;
		this.backgroundWifiTraffic = backgroundWifiTraffic;
		this.foregroundWifiTraffic = foregroundWifiTraffic;
	}

	public String getAppName() {
		return appName;
	}

	public Integer getForegroundSeconds() {
		return foregroundSeconds;
	}

	public Long getBackgroundCellularTraffic() {
		return backgroundCellularTraffic;
	}

	public Long getForegroundCellularTraffic() {
		return foregroundCellularTraffic;
	}

	public Long getBackgroundWifiTraffic() {
		return backgroundWifiTraffic;
	}

	public Long getForegroundWifiTraffic() {
		return foregroundWifiTraffic;
	}

	@Override
	public CardType getType() {
		return CardType.MonthlyMostUsedApp;
	}

}

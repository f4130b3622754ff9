package ch.dorlevan.nxdroid.wall.report;

import ch.dorlevan.nxdroid.wall.logic.CardType;

/**
 * The app with the most background traffic over a time frame.
 */
public class HighBackgroundTrafficCardItem extends CardItem {

	private final String appName;

	private final Long backgroundTrafficConsumed;

	private final Long secondsInForeground;

	private final Long timeFrame;

	private final Long dataPlan;

	public HighBackgroundTrafficCardItem(int cardId, long createdAt, String appName, Long backgroundTrafficConsumed, Long secondsInForeground, Long timeFrame, Long dataPlan) {
		super(cardId, createdAt);
		this.appName = appName;
		this.backgroundTrafficConsumed = backgroundTrafficConsumed;
		this.secondsInForeground = secondsInForeground;
		this.timeFrame = timeFrame;
		this.dataPlan = dataPlan;
	}

	public String getAppName() {
		return appName;
	}

	public Long getBackgroundTrafficConsumed() {
		return backgroundTrafficConsumed;
	}

	public Long getSecondsInForeground() {
		return secondsInForeground;
	}

	public Long getTimeFrame() {
		return timeFrame;
	}

	public Long getDataPlan() {
		return dataPlan;
	}

	@Override
	public CardType getType() {
		return CardType.HighBackgroundTraffic;
	}

}

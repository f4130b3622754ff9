package ch.dorlevan.nxdroid.wall.report;

import ch.dorlevan.nxdroid.wall.logic.CardType;

/**
 * Seconds on 2G, 3G and 4G over a time frame.
 */
public class High2GUsageCardItem extends CardItem {

	private final Long seconds2G;

	private final Long seconds3G;

	private final Long seconds4G;

	private final Long timeframe;

	public High2GUsageCardItem(int cardId, long createdAt, Long seconds2G, Long seconds3G, Long seconds4G, Long timeframe) {
		super(cardId, createdAt);
		this.seconds2G = seconds2G;
		this.seconds3G = seconds3G;
		this.seconds4G = seconds4G;
		this.timeframe = timeframe;
	}

	public Long getSeconds2G() {
		return seconds2G;
	}

	public Long getSeconds3G() {
		return seconds3G;
	}

	public Long getSeconds4G() {
		return seconds4G;
	}

	public Long getTimeframe() {
		return timeframe;
	}

	@Override
	public CardType getType() {
		return CardType.High2GUsage;
	}

}

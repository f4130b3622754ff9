package ch.dorlevan.nxdroid.wall.report;

import ch.dorlevan.nxdroid.wall.logic.CardType;

/**
 * How long, in milliseconds, the device had no connectivity.
 */
public class NoConnectivityCardItem extends CardItem {

	private final Integer period;

	public NoConnectivityCardItem(int cardId, long createdAt, Integer period) {
		super(cardId, createdAt);
		this.period = period;
	}

	public Integer getPeriod() {
		return period;
	}

	@Override
	public CardType getType() {
		return CardType.NoConnectivity;
	}

}

/*
 * Card item for the BatteryDrainage type. It holds the initial and final battery levels and a
 * period, which the factory copies from the battery drainage row. The boxed Integer fields hold
 * null whenever null is passed in.
 */
package ch.dorlevan.nxdroid.wall.report;

import ch.dorlevan.nxdroid.wall.logic.CardType;

public class BatteryDrainageCardItem extends CardItem {

	private final Integer initialBatteryLevel;

	private final Integer finalBatteryLevel;

	private final Integer period;
	
	/**
	 * Keeps its own copy of the creation time, which is also passed to CardItem, so getCreatedAt
	 * returns the same value the superclass received.
	 */
	private final long createdAt;

	/**
	 * The constructor is package-private, so only code in this package, such as the factory, can
	 * build this item.
	 */
	BatteryDrainageCardItem(int cardId, long createdAt, Integer initialBatteryLevel, Integer finalBatteryLevel, Integer period) {
		super(cardId, createdAt);
		this.initialBatteryLevel = initialBatteryLevel;
		this.finalBatteryLevel = finalBatteryLevel;
		this.period = period;
		this.createdAt = createdAt;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public Integer getFinalBatteryLevel() {
		return finalBatteryLevel;
	}

	public Integer getInitialBatteryLevel() {
		return initialBatteryLevel;
	}

	public Integer getPeriod() {
		return period;
	}

	@Override
	public CardType getType() {
		return CardType.BatteryDrainage;
	}

}

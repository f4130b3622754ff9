package ch.dorlevan.nxdroid.wall.report;

import ch.dorlevan.nxdroid.wall.logic.CardType;

/**
 * Data used in a week and in the billing cycle so far, against the plan. getDay gives the day in the cycle.
 */
public class WeeklyDataUsageCardItem extends CardItem {

	private final Integer day;

	private final Integer daysInCycle;

	private final Long consumedWeek;

	private final Long consumedUntilNow;

	private final Long dataPlan;

	public WeeklyDataUsageCardItem(int cardId, long createdAt, Integer day, Integer daysInCycle, Long consumedWeek, Long consumedUntilNow, Long dataPlan) {
		super(cardId, createdAt);
		this.day = day;
		this.daysInCycle = daysInCycle;
		this.consumedWeek = consumedWeek;
		this.consumedUntilNow = consumedUntilNow;
		this.dataPlan = dataPlan;
	}

	public Integer getDay() {
		return day;
	}

	public Integer getDaysInCycle() {
		return daysInCycle;
	}

	public Long getConsumedWeek() {
		return consumedWeek;
	}

	public Long getConsumedUntilNow() {
		return consumedUntilNow;
	}

	public Long getDataPlan() {
		return dataPlan;
	}

	@Override
	public CardType getType() {
		return CardType.WeeklyDataUsage;
	}

}

package ch.dorlevan.nxdroid.wall.report;

import ch.dorlevan.nxdroid.wall.logic.CardType;

/**
 * The data plan warning threshold was crossed.
 */
public class DataPlanThresholdItem extends CardItem {

	private final Long dataConsumed;

	private final Long monthlyDataPlan;

	private final Integer daysLeftFromCycle;

	private final Integer daysInCycle;

	private final Long dataThreshold;

	public DataPlanThresholdItem(int cardId, long createdAt, Long dataConsumed, Long monthlyDataPlan, Integer daysLeftFromCycle, Integer daysInCycle, Long dataThreshold) {
		super(cardId, createdAt);
		this.dataConsumed = dataConsumed;
		this.monthlyDataPlan = monthlyDataPlan;
		this.daysLeftFromCycle = daysLeftFromCycle;
		this.daysInCycle = daysInCycle;
		this.dataThreshold = dataThreshold;
	}

	public Long getDataConsumed() {
		return dataConsumed;
	}

	public Long getMonthlyDataPlan() {
		return monthlyDataPlan;
	}

	public Integer getDaysLeftFromCycle() {
		return daysLeftFromCycle;
	}

	public Integer getDaysInCycle() {
		return daysInCycle;
	}

	public Long getDataThreshold() {
		return dataThreshold;
	}

	@Override
	public CardType getType() {
		return CardType.DataPlanThreshold;
	}

}

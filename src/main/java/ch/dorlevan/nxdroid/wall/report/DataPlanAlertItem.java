package ch.dorlevan.nxdroid.wall.report;

import ch.dorlevan.nxdroid.wall.logic.CardType;

/**
 * The data plan limit was reached.
 */
public class DataPlanAlertItem extends CardItem {

	private final Long dataConsumed;

	private final Long monthlyDataPlan;

	private final Integer daysLeftFromCycle;

	private final Integer daysInCycle;

	public DataPlanAlertItem(int cardId, long createdAt, Long dataConsumed, Long monthlyDataPlan, Integer daysLeftFromCycle, Integer daysInCycle) {
		super(cardId, createdAt);
		this.dataConsumed = dataConsumed;
		this.monthlyDataPlan = monthlyDataPlan;
		this.daysLeftFromCycle = daysLeftFromCycle;
		this.daysInCycle = daysInCycle;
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

	@Override
	public CardType getType() {
		return CardType.DataPlanAlert;
	}

}

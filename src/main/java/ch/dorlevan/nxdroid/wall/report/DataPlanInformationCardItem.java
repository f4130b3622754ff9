package ch.dorlevan.nxdroid.wall.report;

import ch.dorlevan.nxdroid.wall.logic.CardType;

/**
 * The configured data plan.
 */
public class DataPlanInformationCardItem extends CardItem {

	private final Long monthlyPlanBytes;

	private final Integer monthlyPlanFirstDay;

	public DataPlanInformationCardItem(int cardId, long createdAt, Long monthlyPlanBytes, Integer monthlyPlanFirstDay) {
		super(cardId, createdAt);
		this.monthlyPlanBytes = monthlyPlanBytes;
		this.monthlyPlanFirstDay = monthlyPlanFirstDay;
	}

	public Long getMonthlyPlanBytes() {
		return monthlyPlanBytes;
	}

	public Integer getMonthlyPlanFirstDay() {
		return monthlyPlanFirstDay;
	}

	@Override
	public CardType getType() {
		return CardType.DataPlanInformation;
	}

}

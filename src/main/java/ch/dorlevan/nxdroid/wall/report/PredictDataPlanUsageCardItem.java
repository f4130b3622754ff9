/*
 * Holds the data-plan prediction values for one card as loaded by the factory: data consumed, a
 * start value, the plan size, whether the prediction is good, an estimated day and an estimated
 * consumption. All fields are final and set once in the constructor. The getters return them
 * unchanged, and because they are boxed types they may be null.
 */
package ch.dorlevan.nxdroid.wall.report;

import ch.dorlevan.nxdroid.wall.logic.CardType;

public class PredictDataPlanUsageCardItem extends CardItem {

	private final Long consumed;

	private final Long start;

	private final Long dataPlan;

	private final Boolean isGoodPrediction;

	private final Long estimatedDay;

	private final Long estimatedConsumption;

	/**
	 * The factory relies on the order of these six arguments positionally, so reordering the
	 * parameters here means changing that call too.
	 */
	public PredictDataPlanUsageCardItem(int cardId, long createdAt, final Long consumed, final Long start, final Long dataPlan,
			final Boolean isGoodPrediction, final Long estimatedDay, final Long estimatedConsumption) {
		super(cardId, createdAt);
		this.consumed = consumed;
		this.start = start;
		this.dataPlan = dataPlan;
		this.isGoodPrediction = isGoodPrediction;
		this.estimatedDay = estimatedDay;
		this.estimatedConsumption = estimatedConsumption;
	}

	public Long getConsumed() {
		return consumed;
	}

	public Long getDataPlan() {
		return dataPlan;
	}

	public Long getEstimatedConsumption() {
		return estimatedConsumption;
	}

	public Long getEstimatedDay() {
		return estimatedDay;
	}

	public Boolean getIsGoodPrediction() {
		return isGoodPrediction;
	}

	public Long getStart() {
		return start;
	}

	@Override
	public CardType getType() {
		return CardType.PredictDataPlanUsage;
	}

}

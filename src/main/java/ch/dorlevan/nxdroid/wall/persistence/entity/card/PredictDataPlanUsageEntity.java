/*
 * Maps one card's stored data-plan usage prediction onto a generic Entity. The row is keyed by
 * card_id and holds a start, a consumed amount, the data plan, a good-prediction flag, an
 * estimated day and an estimated consumption. Each column is declared as an annotated static
 * Object key, and each getter and setter pair reads or writes the entity's values under that key.
 */
package ch.dorlevan.nxdroid.wall.persistence.entity.card;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class PredictDataPlanUsageEntity extends Entity {

	@Column(primaryKey = true, name = "card_id", type = Column.Type.Integer)
	public static final Object CARD_ID = new Object();

	public Integer getCardId() {
		// The cast assumes an Integer is stored under this key. A null from get passes through the
		// cast unchanged.
		return (Integer) get(CARD_ID);
	}

	public void setCardId(Integer cardId) {
		set(CARD_ID, cardId);
	}

	@Column(name = "start", type = Column.Type.Long)
	public static final Object START = new Object();

	public Long getStart() {
		return (Long) get(START);
	}

	public void setStart(Long start) {
		set(START, start);
	}

	@Column(name = "consumed", type = Column.Type.Long)
	public static final Object CONSUMED = new Object();

	public Long getConsumed() {
		return (Long) get(CONSUMED);
	}

	public void setConsumed(Long consumed) {
		set(CONSUMED, consumed);
	}

	@Column(name = "data_plan", type = Column.Type.Long)
	public static final Object DATA_PLAN = new Object();

	public Long getDataPlan() {
		return (Long) get(DATA_PLAN);
	}

	public void setDataPlan(Long dataPlan) {
		set(DATA_PLAN, dataPlan);
	}

	@Column(name = "good_prediction", type = Column.Type.Boolean)
	public static final Object GOOD_PREDICTION = new Object();

	/**
	 * The return type is a Boolean rather than a boolean, so a null from get reaches the caller
	 * instead of failing here.
	 */
	public Boolean getIsGoodPrediction() {
		return (Boolean) get(GOOD_PREDICTION);
	}

	public void setIsGoodPrediction(Boolean isGoodPrediction) {
		set(GOOD_PREDICTION, isGoodPrediction);
	}

	@Column(name = "estimated_day", type = Column.Type.Long)
	public static final Object ESTIMATED_DAY = new Object();

	public Long getEstimatedDay() {
		return (Long) get(ESTIMATED_DAY);
	}

	public void setEstimatedDay(Long estimatedDay) {
		set(ESTIMATED_DAY, estimatedDay);
	}

	@Column(name = "estimated_consumption", type = Column.Type.Long)
	public static final Object ESTIMATED_CONSUMPTION = new Object();

	public Long getEstimatedConsumption() {
		return (Long) get(ESTIMATED_CONSUMPTION);
	}

	public void setEstimatedConsumption(Long estimatedConsumption) {
		set(ESTIMATED_CONSUMPTION, estimatedConsumption);
	}

}

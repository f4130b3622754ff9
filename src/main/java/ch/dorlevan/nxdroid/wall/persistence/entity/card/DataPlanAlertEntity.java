package ch.dorlevan.nxdroid.wall.persistence.entity.card;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Data plan state when the plan limit was reached.
 */
public class DataPlanAlertEntity extends Entity {

	@Column(primaryKey = true, name = "card_id", type = Column.Type.Integer)
	public static final Object CARD_ID = new Object();

	public Integer getCardId() {
		return (Integer) get(CARD_ID);
	}

	public void setCardId(Integer cardId) {
		set(CARD_ID, cardId);
	}

	@Column(name = "data_consumed", type = Column.Type.Long)
	public static final Object DATA_CONSUMED = new Object();

	public Long getDataConsumed() {
		return (Long) get(DATA_CONSUMED);
	}

	public void setDataConsumed(Long dataConsumed) {
		set(DATA_CONSUMED, dataConsumed);
	}

	@Column(name = "monthly_data_plan", type = Column.Type.Long)
	public static final Object MONTHLY_DATA_PLAN = new Object();

	public Long getMonthlyDataPlan() {
		return (Long) get(MONTHLY_DATA_PLAN);
	}

	public void setMonthlyDataPlan(Long monthlyDataPlan) {
		set(MONTHLY_DATA_PLAN, monthlyDataPlan);
	}

	@Column(name = "days_left_from_cycle", type = Column.Type.Integer)
	public static final Object DAYS_LEFT_FROM_CYCLE = new Object();

	public Integer getDaysLeftFromCycle() {
		return (Integer) get(DAYS_LEFT_FROM_CYCLE);
	}

	public void setDaysLeftFromCycle(Integer daysLeftFromCycle) {
		set(DAYS_LEFT_FROM_CYCLE, daysLeftFromCycle);
	}

	@Column(name = "days_in_cycle", type = Column.Type.Integer)
	public static final Object DAYS_IN_CYCLE = new Object();

	public Integer getDaysInCycle() {
		return (Integer) get(DAYS_IN_CYCLE);
	}

	public void setDaysInCycle(Integer daysInCycle) {
		set(DAYS_IN_CYCLE, daysInCycle);
	}

}

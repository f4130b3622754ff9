package ch.dorlevan.nxdroid.wall.persistence.entity.card;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Data used in a week and in the billing cycle so far, against the plan.
 */
public class WeeklyDataUsageEntity extends Entity {

	@Column(primaryKey = true, name = "card_id", type = Column.Type.Integer)
	public static final Object CARD_ID = new Object();

	public Integer getCardId() {
		return (Integer) get(CARD_ID);
	}

	public void setCardId(Integer cardId) {
		set(CARD_ID, cardId);
	}

	@Column(name = "day_in_cycle", type = Column.Type.Integer)
	public static final Object DAY_IN_CYCLE = new Object();

	public Integer getDayInCycle() {
		return (Integer) get(DAY_IN_CYCLE);
	}

	public void setDayInCycle(Integer dayInCycle) {
		set(DAY_IN_CYCLE, dayInCycle);
	}

	@Column(name = "days_in_cycle", type = Column.Type.Integer)
	public static final Object DAYS_IN_CYCLE = new Object();

	public Integer getDaysInCycle() {
		return (Integer) get(DAYS_IN_CYCLE);
	}

	public void setDaysInCycle(Integer daysInCycle) {
		set(DAYS_IN_CYCLE, daysInCycle);
	}

	@Column(name = "consumed_week", type = Column.Type.Long)
	public static final Object CONSUMED_WEEK = new Object();

	public Long getConsumedWeek() {
		return (Long) get(CONSUMED_WEEK);
	}

	public void setConsumedWeek(Long consumedWeek) {
		set(CONSUMED_WEEK, consumedWeek);
	}

	@Column(name = "consumed_until_now", type = Column.Type.Long)
	public static final Object CONSUMED_UNTIL_NOW = new Object();

	public Long getConsumedUntilNow() {
		return (Long) get(CONSUMED_UNTIL_NOW);
	}

	public void setConsumedUntilNow(Long consumedUntilNow) {
		set(CONSUMED_UNTIL_NOW, consumedUntilNow);
	}

	@Column(name = "data_plan", type = Column.Type.Long)
	public static final Object DATA_PLAN = new Object();

	public Long getDataPlan() {
		return (Long) get(DATA_PLAN);
	}

	public void setDataPlan(Long dataPlan) {
		set(DATA_PLAN, dataPlan);
	}

}

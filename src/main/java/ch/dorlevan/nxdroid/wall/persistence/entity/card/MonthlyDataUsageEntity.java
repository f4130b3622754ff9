package ch.dorlevan.nxdroid.wall.persistence.entity.card;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Data used over one billing period against the plan.
 */
public class MonthlyDataUsageEntity extends Entity {

	@Column(primaryKey = true, name = "card_id", type = Column.Type.Integer)
	public static final Object CARD_ID = new Object();

	public Integer getCardId() {
		return (Integer) get(CARD_ID);
	}

	public void setCardId(Integer cardId) {
		set(CARD_ID, cardId);
	}

	@Column(name = "period_start", type = Column.Type.Long)
	public static final Object START = new Object();

	public Long getStart() {
		return (Long) get(START);
	}

	public void setStart(Long start) {
		set(START, start);
	}

	@Column(name = "period_end", type = Column.Type.Long)
	public static final Object END = new Object();

	public Long getEnd() {
		return (Long) get(END);
	}

	public void setEnd(Long end) {
		set(END, end);
	}

	@Column(name = "use_start", type = Column.Type.Boolean)
	public static final Object USE_START = new Object();

	public Boolean getUseStart() {
		return (Boolean) get(USE_START);
	}

	public void setUseStart(Boolean useStart) {
		set(USE_START, useStart);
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

}

package ch.dorlevan.nxdroid.wall.persistence.entity.card;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * The configured data plan: its size and the first day of its cycle.
 */
public class DataPlanInformationEntity extends Entity {

	@Column(primaryKey = true, name = "card_id", type = Column.Type.Integer)
	public static final Object CARD_ID = new Object();

	public Integer getCardId() {
		return (Integer) get(CARD_ID);
	}

	public void setCardId(Integer cardId) {
		set(CARD_ID, cardId);
	}

	@Column(name = "monthly_plan_bytes", type = Column.Type.Long)
	public static final Object MONTHLY_PLAN_BYTES = new Object();

	public Long getMonthlyPlanBytes() {
		return (Long) get(MONTHLY_PLAN_BYTES);
	}

	public void setMonthlyPlanBytes(Long monthlyPlanBytes) {
		set(MONTHLY_PLAN_BYTES, monthlyPlanBytes);
	}

	@Column(name = "monthly_plan_first_day", type = Column.Type.Integer)
	public static final Object MONTHLY_PLAN_FIRST_DAY = new Object();

	public Integer getMonthlyPlanFirstDay() {
		return (Integer) get(MONTHLY_PLAN_FIRST_DAY);
	}

	public void setMonthlyPlanFirstDay(Integer monthlyPlanFirstDay) {
		set(MONTHLY_PLAN_FIRST_DAY, monthlyPlanFirstDay);
	}

}

package ch.dorlevan.nxdroid.wall.persistence.entity.card;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Battery levels at the start and end of a drainage and its period.
 */
public class BatteryDrainageEntity extends Entity {

	@Column(primaryKey = true, name = "card_id", type = Column.Type.Integer)
	public static final Object CARD_ID = new Object();

	public Integer getCardId() {
		return (Integer) get(CARD_ID);
	}

	public void setCardId(Integer cardId) {
		set(CARD_ID, cardId);
	}

	@Column(name = "init_battery", type = Column.Type.Integer)
	public static final Object INIT_BATTERY = new Object();

	public Integer getInitBattery() {
		return (Integer) get(INIT_BATTERY);
	}

	public void setInitBattery(Integer initBattery) {
		set(INIT_BATTERY, initBattery);
	}

	@Column(name = "end_battery", type = Column.Type.Integer)
	public static final Object END_BATTERY = new Object();

	public Integer getEndBattery() {
		return (Integer) get(END_BATTERY);
	}

	public void setEndBattery(Integer endBattery) {
		set(END_BATTERY, endBattery);
	}

	@Column(name = "period", type = Column.Type.Integer)
	public static final Object PERIOD = new Object();

	public Integer getPeriod() {
		return (Integer) get(PERIOD);
	}

	public void setPeriod(Integer period) {
		set(PERIOD, period);
	}

}

package ch.dorlevan.nxdroid.wall.persistence.entity.card;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * How long, in milliseconds, the device had no connectivity.
 */
public class NoConnectivityEntity extends Entity {

	@Column(primaryKey = true, name = "card_id", type = Column.Type.Integer)
	public static final Object CARD_ID = new Object();

	public Integer getCardId() {
		return (Integer) get(CARD_ID);
	}

	public void setCardId(Integer cardId) {
		set(CARD_ID, cardId);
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

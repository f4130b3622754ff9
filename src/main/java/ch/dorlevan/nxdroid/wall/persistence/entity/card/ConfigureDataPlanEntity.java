package ch.dorlevan.nxdroid.wall.persistence.entity.card;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * IMSI of the SIM card a data plan should be configured for.
 */
public class ConfigureDataPlanEntity extends Entity {

	@Column(primaryKey = true, name = "card_id", type = Column.Type.Integer)
	public static final Object CARD_ID = new Object();

	public Integer getCardId() {
		return (Integer) get(CARD_ID);
	}

	public void setCardId(Integer cardId) {
		set(CARD_ID, cardId);
	}

	@Column(name = "imsi", type = Column.Type.String)
	public static final Object IMSI = new Object();

	public String getIMSI() {
		return (String) get(IMSI);
	}

	public void setIMSI(String imsi) {
		set(IMSI, imsi);
	}

}

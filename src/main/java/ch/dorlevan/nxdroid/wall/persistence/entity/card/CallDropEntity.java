package ch.dorlevan.nxdroid.wall.persistence.entity.card;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Reason of a dropped call.
 */
public class CallDropEntity extends Entity {

	@Column(primaryKey = true, name = "card_id", type = Column.Type.Integer)
	public static final Object CARD_ID = new Object();

	public Integer getCardId() {
		return (Integer) get(CARD_ID);
	}

	public void setCardId(Integer cardId) {
		set(CARD_ID, cardId);
	}

	@Column(name = "reason", type = Column.Type.String)
	public static final Object REASON = new Object();

	public String getReason() {
		return (String) get(REASON);
	}

	public void setReason(String reason) {
		set(REASON, reason);
	}

}

package ch.dorlevan.nxdroid.wall.persistence.entity.card;

import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Main row of a card: its id, type, time of creation and whether it is still shown. The id is
 * given by the table on insert; the detail row of the type, if any, uses the same id.
 */
public class CardEntity extends Entity {

	@Column(primaryKey = true, name = "card_id", type = Column.Type.Integer)
	public static final Object CARD_ID = new Object();

	public Integer getCardId() {
		return (Integer) get(CARD_ID);
	}

	public void setCardId(Integer cardId) {
		set(CARD_ID, cardId);
	}

	/**
	 * Stores the numeric value of the CardType.
	 */
	@Column(name = "type", type = Column.Type.Integer)
	public static final Object TYPE = new Object();

	public CardType getType() {
		Integer value = (Integer) get(TYPE);
		return value == null ? null : CardType.fromInt(value);
	}

	public void setType(CardType type) {
		set(TYPE, type == null ? null : Integer.valueOf(type.getValue()));
	}

	@Column(name = "visible", type = Column.Type.Boolean)
	public static final Object VISIBLE = new Object();

	public Boolean getVisible() {
		return (Boolean) get(VISIBLE);
	}

	public void setVisible(Boolean visible) {
		set(VISIBLE, visible);
	}

	@Column(name = "clicked", type = Column.Type.Boolean)
	public static final Object CLICKED = new Object();

	public Boolean getClicked() {
		return (Boolean) get(CLICKED);
	}

	public void setClicked(Boolean clicked) {
		set(CLICKED, clicked);
	}

	@Column(name = "timestamp", type = Column.Type.Long)
	public static final Object TIMESTAMP = new Object();

	public Long getTimestamp() {
		return (Long) get(TIMESTAMP);
	}

	public void setTimestamp(Long timestamp) {
		set(TIMESTAMP, timestamp);
	}

}

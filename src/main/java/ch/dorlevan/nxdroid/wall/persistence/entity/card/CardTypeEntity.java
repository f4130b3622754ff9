package ch.dorlevan.nxdroid.wall.persistence.entity.card;

import ch.dorlevan.nxdroid.wall.logic.CardCategory;
import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * One row per card type: its settings category, whether it is enabled and can be swiped, and
 * counters of cards shown, clicked and hidden.
 */
public class CardTypeEntity extends Entity {

	/**
	 * Stores the numeric value of the CardType.
	 */
	@Column(primaryKey = true, name = "type_id", type = Column.Type.Integer)
	public static final Object TYPE_ID = new Object();

	public CardType getType() {
		Integer value = (Integer) get(TYPE_ID);
		return value == null ? null : CardType.fromInt(value);
	}

	public void setType(CardType type) {
		set(TYPE_ID, type == null ? null : Integer.valueOf(type.getValue()));
	}

	/**
	 * Stores the numeric value of the CardCategory.
	 */
	@Column(name = "category_id", type = Column.Type.Integer)
	public static final Object CATEGORY_ID = new Object();

	public CardCategory getCategory() {
		Integer value = (Integer) get(CATEGORY_ID);
		return value == null ? null : CardCategory.fromInt(value);
	}

	public void setCategory(CardCategory category) {
		set(CATEGORY_ID, category == null ? null : Integer.valueOf(category.getValue()));
	}

	@Column(name = "swipe", type = Column.Type.Boolean)
	public static final Object SWIPE = new Object();

	public Boolean getSwipe() {
		return (Boolean) get(SWIPE);
	}

	public void setSwipe(Boolean swipe) {
		set(SWIPE, swipe);
	}

	@Column(name = "enabled", type = Column.Type.Boolean)
	public static final Object ENABLED = new Object();

	public Boolean getEnabled() {
		return (Boolean) get(ENABLED);
	}

	public void setEnabled(Boolean enabled) {
		set(ENABLED, enabled);
	}

	@Column(name = "clicked", type = Column.Type.Integer)
	public static final Object CLICKED = new Object();

	public Integer getClicked() {
		return (Integer) get(CLICKED);
	}

	public void setClicked(Integer clicked) {
		set(CLICKED, clicked);
	}

	@Column(name = "shown", type = Column.Type.Integer)
	public static final Object SHOWN = new Object();

	public Integer getShown() {
		return (Integer) get(SHOWN);
	}

	public void setShown(Integer shown) {
		set(SHOWN, shown);
	}

	@Column(name = "hidden", type = Column.Type.Integer)
	public static final Object HIDDEN = new Object();

	public Integer getHidden() {
		return (Integer) get(HIDDEN);
	}

	public void setHidden(Integer hidden) {
		set(HIDDEN, hidden);
	}

	/**
	 * Days a card of this type is kept.
	 */
	@Column(name = "expiration", type = Column.Type.Integer)
	public static final Object EXPIRATION = new Object();

	public Integer getExpiration() {
		return (Integer) get(EXPIRATION);
	}

	public void setExpiration(Integer expiration) {
		set(EXPIRATION, expiration);
	}

}

package ch.dorlevan.nxdroid.wall.report;

import ch.dorlevan.nxdroid.wall.logic.CardCategory;
import ch.dorlevan.nxdroid.wall.logic.CardType;

/**
 * A card type as the settings screens show it: the type, its category and whether it is enabled.
 */
public class CardTypeItem {

	private final CardType cardType;

	private final CardCategory category;

	private boolean enabled;

	/**
	 * A null enabled flag counts as disabled.
	 */
	public CardTypeItem(CardType cardType, CardCategory category, Boolean enabled) {
		this.cardType = cardType;
		this.category = category;
		this.enabled = enabled != null && enabled.booleanValue();
	}

	public CardType getCardType() {
		return cardType;
	}

	public CardCategory getCategory() {
		return category;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * The name under which the screens look up the type's description string (StringName_ plus
	 * this name), which is the card type's name, e.g. "LowStorage".
	 */
	public String getDescription() {
		return cardType.toString();
	}
}

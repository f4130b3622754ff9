/*
 * Card item for the AutoAppUpdates type; it carries only the card id and creation time that
 * CardItem receives.
 */
package ch.dorlevan.nxdroid.wall.report;

import ch.dorlevan.nxdroid.wall.logic.CardType;

public class AutoAppUpdatesCardItem extends CardItem {

	public AutoAppUpdatesCardItem(int cardId, long createdAt) {
		super(cardId, createdAt);
	}

	@Override
	public CardType getType() {
		return CardType.AutoAppUpdates;
	}

}

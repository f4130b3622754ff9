/*
 * Handles AutoAppUpdates cards, which have no table of their own. Loading, creating and listing
 * all go straight to the main card store, and deleteCard has nothing to remove here.
 */
package ch.dorlevan.nxdroid.wall.persistence.logic.card;

import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.CardEntity;

import java.util.List;

public class AutoAppUpdatesDBLogic extends CardDBLogic {

	public AutoAppUpdatesDBLogic(MainDBLogic mainLogic, Delegate delegate) {
		super(mainLogic, delegate);
	}

	public final CardEntity loadCard(int cardId) {
		return mainLogic.findCard(cardId);
	}

	@Override
	public final void deleteCard(int cardId) {
		// nothing to do
	}

	public final Integer createCard() {
		Integer cardId;
		synchronized (mainLogic) {
			cardId = mainLogic.createCard(CardType.AutoAppUpdates, System.currentTimeMillis());
		}

		// The delegate is told outside the lock, and only for a non-negative id.
		if (cardId >= 0) {
			delegate.onCardAdded(cardId);
		}

		return cardId;
	}

	public final List<CardEntity> listCards() {
		return mainLogic.findCardsByType(CardType.AutoAppUpdates);
	}

}

/*
 * Handles the no-connectivity suggestion card, which has no table of its own. createCard removes
 * every existing suggestion from the main store and adds a fresh one under one lock, then tells
 * the delegate the new id.
 */
package ch.dorlevan.nxdroid.wall.persistence.logic.card;

import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.CardEntity;

import java.util.List;

public class ConnectivityTestSuggestionNoConnectivityDBLogic extends CardDBLogic {

	public ConnectivityTestSuggestionNoConnectivityDBLogic(MainDBLogic mainLogic, Delegate delegate) {
		super(mainLogic, delegate);
	}

	@Override
	public final void deleteCard(int cardId) {
		// nothing to do
	}

	public final Integer createCard() {
		Integer cardId;
		synchronized (mainLogic) {
			clearSuggestions();
			cardId = mainLogic.createCard(CardType.SuggestConnectivityTestNoConnectivity, System.currentTimeMillis());
		}

		if (cardId >= 0) {
			delegate.onCardAdded(cardId);
		}

		return cardId;
	}

	public final void clearSuggestions() {
		List<CardEntity> cards = mainLogic.findCardsByType(CardType.SuggestConnectivityTestNoConnectivity);
		for (CardEntity card : cards) {
			// Removal here goes to the main store only. The delegate gets no onCardRemoved call
			// for these cards.
			mainLogic.deleteCard(card);
		}
	}
}

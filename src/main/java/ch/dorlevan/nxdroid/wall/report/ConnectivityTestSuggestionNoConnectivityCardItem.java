package ch.dorlevan.nxdroid.wall.report;

import ch.dorlevan.nxdroid.wall.logic.CardType;

/**
 * Carries only the card id and creation time.
 */
public class ConnectivityTestSuggestionNoConnectivityCardItem extends CardItem {

	public ConnectivityTestSuggestionNoConnectivityCardItem(int cardId, long createdAt) {
		super(cardId, createdAt);
	}

	@Override
	public CardType getType() {
		return CardType.SuggestConnectivityTestNoConnectivity;
	}

}

package ch.dorlevan.nxdroid.wall.report;

import ch.dorlevan.nxdroid.wall.logic.CardType;

/**
 * Carries only the card id and creation time.
 */
public class SpeedTestSuggestionCardItem extends CardItem {

	public SpeedTestSuggestionCardItem(int cardId, long createdAt) {
		super(cardId, createdAt);
	}

	@Override
	public CardType getType() {
		return CardType.SuggestSpeedTest;
	}

}

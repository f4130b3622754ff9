package ch.dorlevan.nxdroid.wall.report;

import ch.dorlevan.nxdroid.wall.logic.CardType;

/**
 * Carries only the card id and creation time.
 */
public class SpeedTestSuggestion4gCardItem extends CardItem {

	public SpeedTestSuggestion4gCardItem(int cardId, long createdAt) {
		super(cardId, createdAt);
	}

	@Override
	public CardType getType() {
		return CardType.SuggestSpeedTest4G;
	}

}

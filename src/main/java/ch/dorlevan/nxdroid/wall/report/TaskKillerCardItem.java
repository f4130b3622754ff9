package ch.dorlevan.nxdroid.wall.report;

import ch.dorlevan.nxdroid.wall.logic.CardType;

/**
 * Carries only the card id and creation time.
 */
public class TaskKillerCardItem extends CardItem {

	public TaskKillerCardItem(int cardId, long createdAt) {
		super(cardId, createdAt);
	}

	@Override
	public CardType getType() {
		return CardType.TaskKillerInstalled;
	}

}

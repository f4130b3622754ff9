package ch.dorlevan.nxdroid.wall.report;

import ch.dorlevan.nxdroid.wall.logic.CardType;

/**
 * Free and total storage when storage ran low.
 */
public class LowStorageCardItem extends CardItem {

	private final Long freeStorage;

	private final Long totalStorage;

	public LowStorageCardItem(int cardId, long createdAt, Long freeStorage, Long totalStorage) {
		super(cardId, createdAt);
		this.freeStorage = freeStorage;
		this.totalStorage = totalStorage;
	}

	public Long getFreeStorage() {
		return freeStorage;
	}

	public Long getTotalStorage() {
		return totalStorage;
	}

	@Override
	public CardType getType() {
		return CardType.LowStorage;
	}

}

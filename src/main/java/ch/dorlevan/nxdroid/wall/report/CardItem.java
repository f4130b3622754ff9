package ch.dorlevan.nxdroid.wall.report;

import ch.dorlevan.nxdroid.wall.logic.CardType;

/**
 * A card as the wall hands it to the screens: the id of its stored card, the time it was created
 * and its type. Subclasses add the values of their card type. Two items are equal when they are of
 * the same class and carry the same id, so an item built twice for one card counts once.
 */
public abstract class CardItem {

	private final Integer id;

	private final long timestamp;

	public CardItem(int cardId, long createdAt) {
		this.id = Integer.valueOf(cardId);
		this.timestamp = createdAt;
	}

	/**
	 * The id of the stored card.
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * Creation time in milliseconds since the epoch.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	public abstract CardType getType();

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		return id.equals(((CardItem) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}

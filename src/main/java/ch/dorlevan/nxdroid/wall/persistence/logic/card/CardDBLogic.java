/*
 * Base for the per-type card logics. It holds the shared main store and the delegate that is told
 * of added and removed cards, and it requires deleteCard.
 */
package ch.dorlevan.nxdroid.wall.persistence.logic.card;

public abstract class CardDBLogic {
	protected final MainDBLogic mainLogic;
	protected final Delegate delegate;

	protected CardDBLogic(MainDBLogic dbLogic, Delegate delegate) {
		this.mainLogic = dbLogic;
		this.delegate = delegate;
	}

	public abstract void deleteCard(int cardId);

	public interface Delegate {
		void onCardAdded(Integer cardId);

		void onCardRemoved(Integer cardId);
	}
}

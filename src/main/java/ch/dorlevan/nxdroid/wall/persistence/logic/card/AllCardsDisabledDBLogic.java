/*
 * Creates, loads and deletes AllCardsDisabled cards, whose own row holds nothing but the card id.
 * A card is first registered in the main card store. Its row is then cached and flushed under the
 * same mainLogic lock. The delegate hears of the card only after the lock is released.
 */
package ch.dorlevan.nxdroid.wall.persistence.logic.card;

import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.AllCardsDisabledEntity;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;

public final class AllCardsDisabledDBLogic extends CardDBLogic {
	private final SizedCachedDao<AllCardsDisabledEntity> dao;

	public AllCardsDisabledDBLogic(MainDBLogic mainLogic, CardDBLogic.Delegate delegate, SizedCachedDao<AllCardsDisabledEntity> dao) {
		super(mainLogic, delegate);
		this.dao = dao;
	}

	public final AllCardsDisabledEntity loadCard(int cardId) {
		AllCardsDisabledEntity parameters = dao.newEntity();
		parameters.setCardId(cardId);
		return dao.findOrLoad(parameters);
	}

	public final Integer createCard() {
		Integer cardId;
		synchronized (mainLogic) {
			cardId = mainLogic.createCard(CardType.AllCardsDisabled, System.currentTimeMillis());
			// A negative id from the main store counts as a failed creation: no row is written, no
			// delegate call is made, and the negative id is returned.
			if (cardId >= 0) {
				AllCardsDisabledEntity entity = dao.newEntity();
				entity.setCardId(cardId);
				dao.cache(entity);
				dao.flush();
			}
		}

		if (cardId >= 0) {
			delegate.onCardAdded(cardId);
		}
		return cardId;
	}

	@Override
	public final void deleteCard(int cardId) {
		AllCardsDisabledEntity forDeletion = loadCard(cardId);
		dao.deleteById(forDeletion);
	}
}

/*
 * Keeps CallDrop cards, each a main card entry at the given time plus a row holding a reason
 * string. Creation registers the card, then caches and flushes the row. Deletion removes only the
 * row, not the main entry.
 */
package ch.dorlevan.nxdroid.wall.persistence.logic.card;

import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.CallDropEntity;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;

public class CallDropDBLogic extends CardDBLogic {
	private final SizedCachedDao<CallDropEntity> dao;

	public CallDropDBLogic(MainDBLogic mainLogic, Delegate delegate, SizedCachedDao<CallDropEntity> dao) {
		super(mainLogic, delegate);
		this.dao = dao;
	}

	public final CallDropEntity loadCard(int cardId) {
		CallDropEntity parameters = dao.newEntity();
		parameters.setCardId(cardId);
		return dao.findOrLoad(parameters);
	}

	public final Integer createCard(String reason, long time) {
		Integer cardId;
		synchronized (mainLogic) {
			cardId = mainLogic.createCard(CardType.CallDrop, time);
			if (cardId >= 0) {
				CallDropEntity entity = dao.newEntity();
				entity.setCardId(cardId);
				entity.setReason(reason);
				dao.cache(entity);
				// The flush runs before the lock is released and before the delegate call below.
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
		dao.deleteById(loadCard(cardId));
	}
}

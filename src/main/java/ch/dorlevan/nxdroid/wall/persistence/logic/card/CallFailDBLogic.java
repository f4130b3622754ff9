/*
 * Keeps CallFail cards: a main card entry at the caller's time and a row holding the reason.
 * loadCard builds a probe entity that carries only the id and resolves it with findOrLoad.
 * deleteCard passes that result to deleteById.
 */
package ch.dorlevan.nxdroid.wall.persistence.logic.card;

import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.CallFailEntity;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;

public class CallFailDBLogic extends CardDBLogic {
	private final SizedCachedDao<CallFailEntity> dao;

	public CallFailDBLogic(MainDBLogic mainLogic, Delegate delegate, SizedCachedDao<CallFailEntity> dao) {
		super(mainLogic, delegate);
		this.dao = dao;
	}

	public final CallFailEntity loadCard(int cardId) {
		CallFailEntity parameters = dao.newEntity();
		parameters.setCardId(cardId);
		return dao.findOrLoad(parameters);
	}

	public final Integer createCard(String reason, long time) {
		Integer cardId;
		synchronized (mainLogic) {
			cardId = mainLogic.createCard(CardType.CallFail, time);
			// A row is written only for a non-negative id from the main store. For a negative id
			// the method just returns it.
			if (cardId >= 0) {
				CallFailEntity entity = dao.newEntity();
				entity.setCardId(cardId);
				entity.setReason(reason);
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
		dao.deleteById(loadCard(cardId));
	}
}

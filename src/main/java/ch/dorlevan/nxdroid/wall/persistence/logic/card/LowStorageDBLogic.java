/*
 * Stores LowStorage cards: a main card entry at the caller's time with a row holding free and
 * total storage. createCard writes both under the mainLogic lock. It notifies the delegate after
 * releasing the lock, and only when the main store returned a non-negative id.
 */
package ch.dorlevan.nxdroid.wall.persistence.logic.card;

import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.LowStorageEntity;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;

public class LowStorageDBLogic extends CardDBLogic {
	private final SizedCachedDao<LowStorageEntity> dao;

	public LowStorageDBLogic(MainDBLogic mainLogic, CardDBLogic.Delegate delegate, SizedCachedDao<LowStorageEntity> dao) {
		super(mainLogic, delegate);
		this.dao = dao;
	}

	public final LowStorageEntity loadCard(int cardId) {
		LowStorageEntity parameters = dao.newEntity();
		parameters.setCardId(cardId);
		return dao.findOrLoad(parameters);
	}

	public final Integer createCard(long freeStorage, long totalStorage, long time) {
		Integer cardId;
		synchronized (mainLogic) {
			cardId = mainLogic.createCard(CardType.LowStorage, time);
			if (cardId >= 0) {
				LowStorageEntity entity = dao.newEntity();
				entity.setCardId(cardId);
				// Free and total storage are kept as two raw values. No ratio is computed or
				// checked here, so a free value above the total is stored unchanged.
				entity.setFreeStorage(freeStorage);
				entity.setTotalStorage(totalStorage);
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

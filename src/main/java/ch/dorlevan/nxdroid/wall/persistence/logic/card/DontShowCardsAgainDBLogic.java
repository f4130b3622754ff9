/*
 * Creates and deletes DontShowCardsAgain cards, whose row holds only the card id. There is no
 * loadCard here: deleteCard builds the id-only probe entity itself, resolves it with findOrLoad
 * and deletes the result.
 */
package ch.dorlevan.nxdroid.wall.persistence.logic.card;

import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.DontShowCardsAgainEntity;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;

public class DontShowCardsAgainDBLogic extends CardDBLogic {
	private final SizedCachedDao<DontShowCardsAgainEntity> dao;

	public DontShowCardsAgainDBLogic(MainDBLogic mainLogic, Delegate delegate, SizedCachedDao<DontShowCardsAgainEntity> dao) {
		super(mainLogic, delegate);
		this.dao = dao;
	}

	public final Integer createCard() {
		Integer cardId;
		synchronized (mainLogic) {
			cardId = mainLogic.createCard(CardType.DontShowCardsAgain, System.currentTimeMillis());
			if (cardId >= 0) {
				DontShowCardsAgainEntity entity = dao.newEntity();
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
		DontShowCardsAgainEntity parameters = dao.newEntity();
		parameters.setCardId(cardId);
		// The probe carries only the key. The entity passed to deleteById is the one that
		// findOrLoad returns.
		DontShowCardsAgainEntity forDeletion = dao.findOrLoad(parameters);
		dao.deleteById(forDeletion);
	}
}

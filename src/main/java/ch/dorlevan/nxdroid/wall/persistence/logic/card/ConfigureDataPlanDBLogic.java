/*
 * Manages ConfigureDataPlan cards, each holding an IMSI in its own row. Before each creation,
 * createCard clears every existing card of this type. Clearing removes the type row, removes the
 * main card entry and notifies the delegate. The new card is then registered and its row is cached
 * and flushed, all within one mainLogic lock.
 */
package ch.dorlevan.nxdroid.wall.persistence.logic.card;

import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.CardEntity;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.ConfigureDataPlanEntity;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;

import java.util.List;

public final class ConfigureDataPlanDBLogic extends CardDBLogic {
	private final SizedCachedDao<ConfigureDataPlanEntity> dao;

	public ConfigureDataPlanDBLogic(MainDBLogic mainLogic, Delegate delegate, SizedCachedDao<ConfigureDataPlanEntity> dao) {
		super(mainLogic, delegate);
		this.dao = dao;
	}

	public final ConfigureDataPlanEntity loadCard(int cardId) {
		ConfigureDataPlanEntity parameters = dao.newEntity();
		parameters.setCardId(cardId);
		return dao.findOrLoad(parameters);
	}

	public final Integer createCard(String IMSI) {
		Integer cardId;
		synchronized (mainLogic) {
			// Clearing runs inside the same lock as the creation, so no other creator holding this
			// lock can add a card in between.
			clearCards();

			cardId = mainLogic.createCard(CardType.ConfigureDataPlan, System.currentTimeMillis());
			if (cardId >= 0) {
				ConfigureDataPlanEntity entity = dao.newEntity();
				entity.setCardId(cardId);
				entity.setIMSI(IMSI);
				dao.cache(entity);
				dao.flush();
			}
		}

		if (cardId >= 0) {
			delegate.onCardAdded(cardId);
		}

		return cardId;
	}

	public final void clearCards() {
		List<CardEntity> cards = mainLogic.findCardsByType(CardType.ConfigureDataPlan);
		for (CardEntity card : cards) {
			// The id is read before the main entry is deleted, so it is still at hand for the
			// removal notice. When clearCards is reached from createCard, these onCardRemoved
			// calls run while the lock is held, unlike onCardAdded.
			int cardId = card.getCardId();
			deleteCard(cardId);
			mainLogic.deleteCard(card);
			delegate.onCardRemoved(cardId);
		}
	}

	@Override
	public final void deleteCard(int cardId) {
		ConfigureDataPlanEntity forDeletion = loadCard(cardId);
		dao.deleteById(forDeletion);
	}
}

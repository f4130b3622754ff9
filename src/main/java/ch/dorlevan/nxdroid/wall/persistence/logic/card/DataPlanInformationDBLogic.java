/*
 * Stores DataPlanInformation cards, stamped with the current clock time. Each row holds the
 * monthly plan size in bytes and the plan's first day. createCard registers the card and flushes
 * the row under the mainLogic lock, then notifies the delegate. loadCard and deleteCard work on
 * the row by card id.
 */
package ch.dorlevan.nxdroid.wall.persistence.logic.card;

import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.DataPlanInformationEntity;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;

public final class DataPlanInformationDBLogic extends CardDBLogic {
	private final SizedCachedDao<DataPlanInformationEntity> dao;

	public DataPlanInformationDBLogic(MainDBLogic mainLogic, Delegate delegate, SizedCachedDao<DataPlanInformationEntity> dao) {
		super(mainLogic, delegate);
		this.dao = dao;
	}

	public final DataPlanInformationEntity loadCard(int cardId) {
		DataPlanInformationEntity parameters = dao.newEntity();
		parameters.setCardId(cardId);
		return dao.findOrLoad(parameters);
	}

	public final Integer createCard(Long monthluPlanBytes, Integer monthlyPlanFirstDay) {
		Integer cardId;
		synchronized (mainLogic) {
			// Only the card time comes from the clock. The plan values are written as the caller
			// passed them.
			cardId = mainLogic.createCard(CardType.DataPlanInformation, System.currentTimeMillis());
			if (cardId >= 0) {
				DataPlanInformationEntity entity = dao.newEntity();
				entity.setCardId(cardId);
				entity.setMonthlyPlanBytes(monthluPlanBytes);
				entity.setMonthlyPlanFirstDay(monthlyPlanFirstDay);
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

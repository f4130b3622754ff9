/*
 * Records DataPlanThreshold cards. Like the alert cards, each row holds the data consumed, the
 * monthly plan and the cycle day counts, plus a data threshold. createCard writes the card at the
 * caller's time, then caches and flushes the row while holding the mainLogic lock.
 */
package ch.dorlevan.nxdroid.wall.persistence.logic.card;

import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.DataPlanThresholdEntity;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;

public class DataPlanThresholdDBLogic extends CardDBLogic {
	private final SizedCachedDao<DataPlanThresholdEntity> dao;

	public DataPlanThresholdDBLogic(MainDBLogic mainLogic, Delegate delegate, SizedCachedDao<DataPlanThresholdEntity> dao) {
		super(mainLogic, delegate);
		this.dao = dao;
	}

	public final DataPlanThresholdEntity loadCard(int cardId) {
		DataPlanThresholdEntity parameters = dao.newEntity();
		parameters.setCardId(cardId);
		return dao.findOrLoad(parameters);
	}

	public final Integer createCard(Long dataConsumed, Long monthlyDataPlan, Integer daysLeftFromCycle, Integer daysInCycle, Long dataThreshold, long time) {
		Integer cardId;
		synchronized (mainLogic) {
			cardId = mainLogic.createCard(CardType.DataPlanThreshold, time);
			if (cardId >= 0) {
				DataPlanThresholdEntity entity = dao.newEntity();
				entity.setCardId(cardId);
				entity.setDataConsumed(dataConsumed);
				entity.setMonthlyDataPlan(monthlyDataPlan);
				entity.setDaysLeftFromCycle(daysLeftFromCycle);
				entity.setDaysInCycle(daysInCycle);
				// The threshold is stored as passed. No comparison with dataConsumed happens here.
				entity.setDataThreshold(dataThreshold);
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
		// Deleting removes only this row, found through loadCard.
		dao.deleteById(loadCard(cardId));
	}
}

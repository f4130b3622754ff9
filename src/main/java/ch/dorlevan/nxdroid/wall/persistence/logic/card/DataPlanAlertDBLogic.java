/*
 * Records DataPlanAlert cards. Each is a main card entry at the given time plus a row with the
 * data consumed, the monthly plan, the days left and the days in the cycle. The values are stored
 * as passed, with no checks or derived figures.
 */
package ch.dorlevan.nxdroid.wall.persistence.logic.card;

import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.DataPlanAlertEntity;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;

public class DataPlanAlertDBLogic extends CardDBLogic {
	private final SizedCachedDao<DataPlanAlertEntity> dao;

	public DataPlanAlertDBLogic(MainDBLogic mainLogic, Delegate delegate, SizedCachedDao<DataPlanAlertEntity> dao) {
		super(mainLogic, delegate);
		this.dao = dao;
	}

	public final DataPlanAlertEntity loadCard(int cardId) {
		DataPlanAlertEntity parameters = dao.newEntity();
		parameters.setCardId(cardId);
		return dao.findOrLoad(parameters);
	}

	public final Integer createCard(Long dataConsumed, Long monthlyDataPlan, Integer daysLeftFromCycle, Integer daysInCycle, long time) {
		Integer cardId;
		synchronized (mainLogic) {
			// Uses the caller's time rather than the clock as the card's time, unlike the creators
			// that pass System.currentTimeMillis().
			cardId = mainLogic.createCard(CardType.DataPlanAlert, time);
			if (cardId >= 0) {
				DataPlanAlertEntity entity = dao.newEntity();
				entity.setCardId(cardId);
				entity.setDataConsumed(dataConsumed);
				entity.setMonthlyDataPlan(monthlyDataPlan);
				entity.setDaysLeftFromCycle(daysLeftFromCycle);
				entity.setDaysInCycle(daysInCycle);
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
		// Removes only the alert row. Nothing here touches the main card entry or the delegate.
		dao.deleteById(loadCard(cardId));
	}
}

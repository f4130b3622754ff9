/*
 * Stores BatteryDrainage cards. Each is a main card entry stamped with the caller's time, plus a
 * row holding initial and end battery levels and a period. createCard fills both, loadCard looks
 * the row up by card id, and deleteCard removes only that row.
 */
package ch.dorlevan.nxdroid.wall.persistence.logic.card;

import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.BatteryDrainageEntity;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;

public final class BatteryDrainageDBLogic extends CardDBLogic {
	private final SizedCachedDao<BatteryDrainageEntity> dao;

	public BatteryDrainageDBLogic(MainDBLogic mainLogic, Delegate delegate, SizedCachedDao<BatteryDrainageEntity> dao) {
		super(mainLogic, delegate);
		this.dao = dao;
	}

	public final BatteryDrainageEntity loadCard(int cardId) {
		BatteryDrainageEntity parameters = dao.newEntity();
		parameters.setCardId(cardId);
		return dao.findOrLoad(parameters);
	}

	public final Integer createCard(int initBattery, int endBattery, int period, long time) {
		Integer cardId;
		// Every card logic shown locks its mainLogic here. Creators that share one MainDBLogic
		// therefore allocate an id and write its row one at a time.
		synchronized (mainLogic) {
			cardId = mainLogic.createCard(CardType.BatteryDrainage, time);
			if (cardId >= 0) {
				BatteryDrainageEntity entity = dao.newEntity();
				entity.setCardId(cardId);
				entity.setInitBattery(initBattery);
				entity.setEndBattery(endBattery);
				entity.setPeriod(period);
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

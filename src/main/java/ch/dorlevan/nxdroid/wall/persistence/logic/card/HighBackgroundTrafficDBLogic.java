/*
 * Stores HighBackgroundTraffic cards at the current clock time. Each row names an app and holds
 * its background traffic, foreground seconds, time frame and data plan. createCard registers the
 * main card, then caches and flushes the row within the same mainLogic lock, and calls the
 * delegate afterwards. deleteCard drops only the row.
 */
package ch.dorlevan.nxdroid.wall.persistence.logic.card;

import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.HighBackgroundTrafficEntity;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;

public class HighBackgroundTrafficDBLogic extends CardDBLogic {
	private final SizedCachedDao<HighBackgroundTrafficEntity> dao;

	public HighBackgroundTrafficDBLogic(MainDBLogic mainLogic, Delegate delegate, SizedCachedDao<HighBackgroundTrafficEntity> dao) {
		super(mainLogic, delegate);
		this.dao = dao;
	}

	public final HighBackgroundTrafficEntity loadCard(int cardId) {
		HighBackgroundTrafficEntity parameters = dao.newEntity();
		parameters.setCardId(cardId);
		return dao.findOrLoad(parameters);
	}

	/**
	 * The numeric parameters are primitive longs and cannot be null. Only appName can arrive null.
	 */
	public final Integer createCard(String appName, long backgroundTrafficConsumed, long secondsForeground, long timeFrame, long dataPlan) {
		Integer cardId;
		synchronized (mainLogic) {
			cardId = mainLogic.createCard(CardType.HighBackgroundTraffic, System.currentTimeMillis());
			if (cardId >= 0) {
				HighBackgroundTrafficEntity entity = dao.newEntity();
				entity.setCardId(cardId);
				entity.setAppName(appName);
				entity.setBackgroundTrafficConsumed(backgroundTrafficConsumed);
				entity.setSecondsForeground(secondsForeground);
				entity.setTimeFrame(timeFrame);
				entity.setDataPlan(dataPlan);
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

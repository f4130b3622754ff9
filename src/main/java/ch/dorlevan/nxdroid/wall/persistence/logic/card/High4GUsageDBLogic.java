/*
 * Gives lookup and removal of High4GUsage rows by card id. This class has no way to create a card.
 */
package ch.dorlevan.nxdroid.wall.persistence.logic.card;

import ch.dorlevan.nxdroid.wall.persistence.entity.card.High4GUsageEntity;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;

public class High4GUsageDBLogic extends CardDBLogic {
	private final SizedCachedDao<High4GUsageEntity> dao;

	public High4GUsageDBLogic(MainDBLogic mainLogic, Delegate delegate, SizedCachedDao<High4GUsageEntity> dao) {
		super(mainLogic, delegate);
		this.dao = dao;
	}

	public final High4GUsageEntity loadCard(int cardId) {
		High4GUsageEntity parameters = dao.newEntity();
		parameters.setCardId(cardId);
		return dao.findOrLoad(parameters);
	}

	@Override
	public final void deleteCard(int cardId) {
		// Only the DAO row is deleted. The main store and the delegate are left untouched.
		dao.deleteById(loadCard(cardId));
	}
}

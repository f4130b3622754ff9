package ch.dorlevan.nxdroid.wall.persistence.entity.card;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Free and total storage when storage ran low.
 */
public class LowStorageEntity extends Entity {

	@Column(primaryKey = true, name = "card_id", type = Column.Type.Integer)
	public static final Object CARD_ID = new Object();

	public Integer getCardId() {
		return (Integer) get(CARD_ID);
	}

	public void setCardId(Integer cardId) {
		set(CARD_ID, cardId);
	}

	@Column(name = "free_storage", type = Column.Type.Long)
	public static final Object FREE_STORAGE = new Object();

	public Long getFreeStorage() {
		return (Long) get(FREE_STORAGE);
	}

	public void setFreeStorage(Long freeStorage) {
		set(FREE_STORAGE, freeStorage);
	}

	@Column(name = "total_storage", type = Column.Type.Long)
	public static final Object TOTAL_STORAGE = new Object();

	public Long getTotalStorage() {
		return (Long) get(TOTAL_STORAGE);
	}

	public void setTotalStorage(Long totalStorage) {
		set(TOTAL_STORAGE, totalStorage);
	}

}

package ch.dorlevan.nxdroid.wall.persistence.entity.card;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * Seconds spent on 2G, 3G and 4G over a time frame.
 */
public class High2GUsageEntity extends Entity {

	@Column(primaryKey = true, name = "card_id", type = Column.Type.Integer)
	public static final Object CARD_ID = new Object();

	public Integer getCardId() {
		return (Integer) get(CARD_ID);
	}

	public void setCardId(Integer cardId) {
		set(CARD_ID, cardId);
	}

	@Column(name = "seconds_2g", type = Column.Type.Long)
	public static final Object SECONDS_2G = new Object();

	public Long getSeconds2G() {
		return (Long) get(SECONDS_2G);
	}

	public void setSeconds2G(Long seconds2G) {
		set(SECONDS_2G, seconds2G);
	}

	@Column(name = "seconds_3g", type = Column.Type.Long)
	public static final Object SECONDS_3G = new Object();

	public Long getSeconds3G() {
		return (Long) get(SECONDS_3G);
	}

	public void setSeconds3G(Long seconds3G) {
		set(SECONDS_3G, seconds3G);
	}

	@Column(name = "seconds_4g", type = Column.Type.Long)
	public static final Object SECONDS_4G = new Object();

	public Long getSeconds4G() {
		return (Long) get(SECONDS_4G);
	}

	public void setSeconds4G(Long seconds4G) {
		set(SECONDS_4G, seconds4G);
	}

	@Column(name = "timeframe", type = Column.Type.Long)
	public static final Object TIMEFRAME = new Object();

	public Long getTimeframe() {
		return (Long) get(TIMEFRAME);
	}

	public void setTimeframe(Long timeframe) {
		set(TIMEFRAME, timeframe);
	}

}

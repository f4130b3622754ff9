package ch.dorlevan.nxdroid.wall.persistence.entity.card;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

/**
 * The app with the most background traffic over a time frame.
 */
public class HighBackgroundTrafficEntity extends Entity {

	@Column(primaryKey = true, name = "card_id", type = Column.Type.Integer)
	public static final Object CARD_ID = new Object();

	public Integer getCardId() {
		return (Integer) get(CARD_ID);
	}

	public void setCardId(Integer cardId) {
		set(CARD_ID, cardId);
	}

	@Column(name = "app_name", type = Column.Type.String)
	public static final Object APP_NAME = new Object();

	public String getAppName() {
		return (String) get(APP_NAME);
	}

	public void setAppName(String appName) {
		set(APP_NAME, appName);
	}

	@Column(name = "background_traffic_consumed", type = Column.Type.Long)
	public static final Object BACKGROUND_TRAFFIC_CONSUMED = new Object();

	public Long getBackgroundTrafficConsumed() {
		return (Long) get(BACKGROUND_TRAFFIC_CONSUMED);
	}

	public void setBackgroundTrafficConsumed(Long backgroundTrafficConsumed) {
		set(BACKGROUND_TRAFFIC_CONSUMED, backgroundTrafficConsumed);
	}

	@Column(name = "seconds_foreground", type = Column.Type.Long)
	public static final Object SECONDS_FOREGROUND = new Object();

	public Long getSecondsForeground() {
		return (Long) get(SECONDS_FOREGROUND);
	}

	public void setSecondsForeground(Long secondsForeground) {
		set(SECONDS_FOREGROUND, secondsForeground);
	}

	@Column(name = "time_frame", type = Column.Type.Long)
	public static final Object TIME_FRAME = new Object();

	public Long getTimeFrame() {
		return (Long) get(TIME_FRAME);
	}

	public void setTimeFrame(Long timeFrame) {
		set(TIME_FRAME, timeFrame);
	}

	@Column(name = "data_plan", type = Column.Type.Long)
	public static final Object DATA_PLAN = new Object();

	public Long getDataPlan() {
		return (Long) get(DATA_PLAN);
	}

	public void setDataPlan(Long dataPlan) {
		set(DATA_PLAN, dataPlan);
	}

}

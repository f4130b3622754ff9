/*
 * Stores a threshold card for DataPlanThreshold events and tells the listener about it.
 * meetsCriteria caches the bundle of a matching event. generateReport combines DATA_CONSUMED from
 * that bundle with the limit, billing day and threshold from the data plan connector, and computes
 * the cycle length and days remaining at the event time. It then creates the card and sends the
 * listener a bundle with the card type, the consumption as a percentage of the limit and the
 * current time. The logic is always eligible.
 */
package ch.dorlevan.nxdroid.wall.logic.impl;

import android.os.Bundle;

import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.CardLogic;
import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.logic.EventType;
import ch.dorlevan.nxdroid.wall.logic.TriggeredLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.DataPlanThresholdDBLogic;
import ch.dorlevan.nxdroid.wall.scheduling.CalendarUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * When a {@link ch.dorlevan.nxdroid.wall.logic.EventType#DataPlanThreshold}
 * event occurs, a {@link CardType#DataPlanThreshold} card is generated using
 * the data passed.
 */
public class DataPlanThresholdCardLogic extends TriggeredLogic {
	/**
	 * Data access object.
	 */
	private final DataPlanThresholdDBLogic dbLogic;

	/**
	 * Service wrapper.
	 */
	private final WallManager.Services services;

	/**
	 * Cached event data.
	 */
	private Bundle eventData;

	/**
	 * Triggering event types.
	 */
	private static final List<EventType> eventTypes = new ArrayList<EventType>(
	        Collections.singletonList(EventType.DataPlanThreshold));

	public DataPlanThresholdCardLogic(DataPlanThresholdDBLogic dbLogic,
	        WallManager wallManager) {
		this.dbLogic = dbLogic;
		this.services = wallManager.services;
	}

	@Override
	public final boolean isEligible() {
		// Always eligible.
		return true;
	}

	@Override
	public final boolean meetsCriteria(CardEvent event, int cardsInBinCount) {
		boolean searching = false;
		if (event.type == EventType.DataPlanThreshold) {
			searching = true;
			this.eventData = event.data;
		}
		return searching;
	}

	@Override
	public final void generateReport(CardLogic.ReportListener2 listener) {
		if (this.eventData != null) {
			Long dataConsumed = this.eventData
			        .getLong("DATA_CONSUMED");
			Long dataLimit = this.services.connectors.dataPlan
			        .getDataLimit();
			Integer cycleStartDay = this.services.connectors.dataPlan
			        .getBillingDay();
			// When the plan lacks a limit or a billing day, no card is made and the listener is
			// not called at all.
			if (dataLimit != null && cycleStartDay != null) {
				Long dataPlanThreshold = this.services.connectors.dataPlan
				        .getThreshold();
				Calendar cal = Calendar.getInstance();
				long now = this.services.clock.currentTimeMillis();
				long timestamp = this.eventData.containsKey("EVENT_TIMESTAMP") ? this.eventData
				        .getLong("EVENT_TIMESTAMP") : now;
				cal.setTimeInMillis(timestamp);
				int cycleLength = CalendarUtils.getCycleLength(cal,
				        cycleStartDay);
				// One is added to the CalendarUtils result before storing, so a returned 0 becomes
				// 1.
				int daysRemaining = CalendarUtils.getDaysRemaining(cal,
				        cycleStartDay) + 1;
				int dataPlanThresholdCardId = this.dbLogic.createCard(
				        dataConsumed, dataLimit, daysRemaining, cycleLength,
				        dataPlanThreshold, timestamp);

				Bundle data = null;
				// A negative card id means nothing was stored, and the listener then receives
				// null.
				if (dataPlanThresholdCardId >= 0) {
					/*
					 * To send back to the activity.
					 */
					data = new Bundle();
					data.putInt("CARD_TYPE",
					        CardType.DataPlanThreshold.getValue());
					// The division is done in float and rounded: 750 consumed of a 1000 limit
					// gives 0.75 * 100 = 75. A limit of 0 or less divides by 1 instead, so 750
					// would give 75000.
					data.putInt("DATA_CONSUMED",
					        Math.round(dataConsumed
					                / (dataLimit > 0 ? dataLimit : 1.0F) * 100.0F));
					// The reported time is read from the clock now, not from the event timestamp
					// stored with the card.
					data.putLong("TIMESTAMP", services.clock.currentTimeMillis());
				}
				listener.onReport(data);
			}
		}
	}

	@Override
	public final List<EventType> getTriggers2() {
		return DataPlanThresholdCardLogic.eventTypes;
	}
}

/*
 * Stores a data plan alert card for DataPlanAlert events. meetsCriteria caches the bundle of a
 * matching event. generateReport reads DATA_CONSUMED from it and fetches the data limit and
 * billing day from the data plan connector. It then works out the cycle length and days remaining
 * at the event time and creates the card. Nothing is passed to the listener, and no card is made
 * when the bundle is missing or the plan lacks either value.
 */
package ch.dorlevan.nxdroid.wall.logic.impl;

import android.os.Bundle;

import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.CardLogic;
import ch.dorlevan.nxdroid.wall.logic.EventType;
import ch.dorlevan.nxdroid.wall.logic.TriggeredLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.DataPlanAlertDBLogic;
import ch.dorlevan.nxdroid.wall.scheduling.CalendarUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * When {@link EventType#DataPlanAlert} event occurs, a data plan alert
 * card is generated using the data passed.
 */
public class DataPlanAlertCardLogic extends TriggeredLogic {
	/**
	 * Data access object.
	 */
	private final DataPlanAlertDBLogic dbLogic;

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
	        Collections.singletonList(EventType.DataPlanAlert));

	public DataPlanAlertCardLogic(DataPlanAlertDBLogic dbLogic,
	        WallManager wallManager) {
		this.dbLogic = dbLogic;
		this.services = wallManager.services;
	}

	@Override
	public final boolean isEligible() {
		// Never eligible.
		return false;
	}

	@Override
	public final boolean meetsCriteria(CardEvent event, int cardsInBinCount) {
		boolean searching = false;
		if (event.type == EventType.DataPlanAlert) {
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
			// Without both a limit and a billing day the cycle can't be computed, so the report
			// does nothing.
			if (dataLimit != null && cycleStartDay != null) {
				// The calendar uses the default time zone. It is set to the event timestamp, or to
				// now when EVENT_TIMESTAMP is absent.
				Calendar cal = Calendar.getInstance();
				long now = this.services.clock.currentTimeMillis();
				long timestamp = this.eventData.containsKey("EVENT_TIMESTAMP") ? this.eventData
				        .getLong("EVENT_TIMESTAMP") : now;
				cal.setTimeInMillis(timestamp);
				int cycleLength = CalendarUtils.getCycleLength(cal,
				        cycleStartDay);
				// One is added to the CalendarUtils result, so a returned 0 is stored as 1.
				int daysRemaining = CalendarUtils.getDaysRemaining(cal,
				        cycleStartDay)
				        + 1;
				this.dbLogic.createCard(dataConsumed, dataLimit,
				        daysRemaining, cycleLength, timestamp);
			}
		}
	}

	@Override
	public final List<EventType> getTriggers2() {
		return DataPlanAlertCardLogic.eventTypes;
	}

}

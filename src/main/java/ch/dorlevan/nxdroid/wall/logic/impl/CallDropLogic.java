/*
 * Stores a call drop card for each CallDrop event. meetsCriteria caches the bundle of a matching
 * event. generateReport then creates the card from that bundle's REASON string and a timestamp,
 * and passes nothing to the listener. The logic is never eligible.
 */
package ch.dorlevan.nxdroid.wall.logic.impl;

import android.os.Bundle;

import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.CardLogic;
import ch.dorlevan.nxdroid.wall.logic.EventType;
import ch.dorlevan.nxdroid.wall.logic.TriggeredLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.CallDropDBLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Once a {@link EventType#CallDrop} event occurs, it is detected by
 * {@link #meetsCriteria(CardEvent, int)}. A call drop card is then
 * generated.
 */
public class CallDropLogic extends TriggeredLogic {
	/**
	 * Data access object.
	 */
	private final CallDropDBLogic dbLogic;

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
	        Collections.singletonList(EventType.CallDrop));

	/**
	 * Takes the services wrapper directly instead of a wall manager; only its clock is used.
	 */
	public CallDropLogic(CallDropDBLogic dbLogic, WallManager.Services services) {
		this.dbLogic = dbLogic;
		this.services = services;
	}

	@Override
	public final boolean isEligible() {
		// Never eligible.
		return false;
	}

	@Override
	public final boolean meetsCriteria(CardEvent event, int cardsInBinCount) {
		boolean searching = false;
		if (event.type == EventType.CallDrop) {
			searching = true;
			// Only a matching event replaces the cached bundle, which generateReport reads
			// afterwards.
			this.eventData = event.data;
		}
		return searching;
	}

	@Override
	public final void generateReport(CardLogic.ReportListener2 listener) {
		long now = this.services.clock.currentTimeMillis();
		// Falls back to the current clock time when the event has no EVENT_TIMESTAMP, so an event
		// without that key yields a card stamped at report time.
		long timestamp = this.eventData.containsKey("EVENT_TIMESTAMP") ? this.eventData.getLong("EVENT_TIMESTAMP") : now;
		this.dbLogic.createCard(this.eventData.getString("REASON"), timestamp);
	}

	@Override
	public final List<EventType> getTriggers2() {
		return CallDropLogic.eventTypes;
	}

}

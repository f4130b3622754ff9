/*
 * Records battery drainage events as cards. meetsCriteria matches BatteryDrainage events and
 * caches their bundle in eventData. generateReport, which relies on that cached bundle from an
 * earlier matching call, reads the initial level, final level and drainage period from it. It
 * stores a card and passes a small summary bundle to the listener. The logic is always eligible.
 */
package ch.dorlevan.nxdroid.wall.logic.impl;

import android.os.Bundle;

import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.CardLogic;
import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.logic.EventType;
import ch.dorlevan.nxdroid.wall.logic.TriggeredLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.BatteryDrainageDBLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Once a {@link ch.dorlevan.nxdroid.wall.logic.EventType#BatteryDrainage} event
 * occurs, it is detected by {@link #meetsCriteria(CardEvent, int)}.
 * 
 * The {@link ch.dorlevan.nxdroid.wall.logic.CardType#BatteryDrainage} card is
 * then generated.
 */
public class BatteryDrainageCardLogic extends TriggeredLogic {

	/**
	 * Data access object.
	 */
	private final BatteryDrainageDBLogic dbLogic;

	/**
	 * Supplies the clock used both for the fallback card timestamp and for the timestamp sent to
	 * the listener.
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
	        Collections.singletonList(EventType.BatteryDrainage));

	public BatteryDrainageCardLogic(BatteryDrainageDBLogic dbLogic,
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
		boolean seaching = false;
		if (event.type == EventType.BatteryDrainage) {
			seaching = true;
			// Only a matching event replaces the cached bundle; any other event leaves the
			// previous one in place.
			this.eventData = event.data;
		}
		return seaching;
	}

	@Override
	public final void generateReport(CardLogic.ReportListener2 listener) {
		int initLevel = this.eventData.getInt("INIT_BATTERY_LEVEL");
		int endLevel = this.eventData.getInt("FINAL_BATTERY_LEVEL");
		int duration = this.eventData.getInt("DRAINAGE_PERIOD");
		long now = this.services.clock.currentTimeMillis();
		// When the event carries no EVENT_TIMESTAMP, the card is stamped with the current clock
		// time.
		long timestamp = this.eventData.containsKey("EVENT_TIMESTAMP") ? this.eventData
		        .getLong("EVENT_TIMESTAMP") : now;
		int batteryDrainageCardId = this.dbLogic.createCard(initLevel,
		        endLevel, duration, timestamp);

		Bundle data = null;
		// A negative id from createCard means no card was stored, and in that case the listener
		// receives null.
		if (batteryDrainageCardId >= 0) {
			/*
			 * To send back to the activity.
			 */
			data = new Bundle();
			data.putInt("CARD_TYPE", CardType.BatteryDrainage.getValue());
			data.putInt("DRAINAGE_PERIOD", duration);
			// This reported time is read from the clock at report time, not from the event
			// timestamp stored with the card.
			data.putLong("TIMESTAMP", this.services.clock.currentTimeMillis());
		}
		listener.onReport(data);
	}

	@Override
	public final List<EventType> getTriggers2() {
		return BatteryDrainageCardLogic.eventTypes;
	}
}

/*
 * Reacts to SIM card changes and to data plan configuration. For SimCardChanged, meetsCriteria
 * compares the event's CURR_IMSI with the last IMSI in the settings store and saves the new one,
 * and generateReport creates a card for a changed IMSI. For DataPlanConfigured, meetsCriteria
 * checks that both a data limit and a billing day are set, and generateReport then clears the
 * stored cards. generateReport switches on the type and bundle that meetsCriteria records, so
 * meetsCriteria must run first.
 */
package ch.dorlevan.nxdroid.wall.logic.impl;

import android.os.Bundle;

import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.CardLogic;
import ch.dorlevan.nxdroid.wall.logic.EventType;
import ch.dorlevan.nxdroid.wall.logic.TriggeredLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.ConfigureDataPlanDBLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Detects a newly set IMSI and the {@link EventType#DataPlanConfigured}
 * event.
 */
public class ConfigureDataPlanCardLogic extends TriggeredLogic {
	/**
	 * Data access objects.
	 */
	private final ConfigureDataPlanDBLogic dbLogic;

	/**
	 * Services wrapper.
	 */
	private final WallManager.Services services;

	/**
	 * Cached event data.
	 */
	private Bundle eventData = null;
	/**
	 * Type of the last event passed to meetsCriteria, recorded even when that call returns false.
	 */
	private EventType currentEventType;

	/**
	 * Triggering event types.
	 */
	private static final List<EventType> eventTypes = new ArrayList<EventType>(
	        Arrays.asList(EventType.SimCardChanged,
	                EventType.DataPlanConfigured));

	public ConfigureDataPlanCardLogic(ConfigureDataPlanDBLogic dbLogic,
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
		if (event != null) {
			searching = true;
			this.currentEventType = event.type;
			this.eventData = event.data;

			switch (event.type) {
			case SimCardChanged:
				/*
				 * Detect new SIM card insertion.
				 */
				if (this.eventData != null) {
					String currImsi = this.eventData.getString("CURR_IMSI");
					if (currImsi != null) {
						String prevImsi = this.services.settingsStore.getLastImsi();
						// The first IMSI ever seen is only remembered; no card is requested, since
						// there is nothing to compare it with.
						if (prevImsi == null) {
							this.services.settingsStore
							        .setLastImsi(currImsi);
							searching = false;
						} else {
							// A different IMSI replaces the stored one and requests a card. The
							// same IMSI again requests nothing, because the stored value already
							// matches it.
							if (!currImsi.equals(prevImsi)) {
								this.services.settingsStore
								        .setLastImsi(currImsi);
								searching = true;
							} else {
								searching = false;
							}
						}
					} else {
						searching = false;
					}
				} else {
					searching = false;
				}
				break;
			case DataPlanConfigured:
				Long dataLimit = this.services.connectors.dataPlan
				        .getDataLimit();
				Integer cycleStartDay = this.services.connectors.dataPlan
				        .getBillingDay();
				// Returns directly instead of through the shared result variable: true only when
				// both values are configured.
				return dataLimit != null && cycleStartDay != null;
			default:
				searching = false;
				break;
			}
		}
		return searching;
	}

	@Override
	public final void generateReport(CardLogic.ReportListener2 listener) {
		switch (this.currentEventType) {
		case SimCardChanged:
			/*
			 * Create a card for the new SIM card.
			 */
			if (this.eventData != null) {
				String imsi = this.eventData.getString("CURR_IMSI");
				if (imsi != null) {
					this.dbLogic.createCard(imsi);
				}
			}
			break;
		case DataPlanConfigured:
			// Once a plan is configured, the cards held by this logic's data access object are
			// removed.
			this.dbLogic.clearCards();
			break;
		default:
			break;
		}
	}

	@Override
	public final List<EventType> getTriggers2() {
		return ConfigureDataPlanCardLogic.eventTypes;
	}
}

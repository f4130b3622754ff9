/*
 * Creates a data plan information card once a plan is configured. meetsCriteria accepts
 * DataPlanConfigured events only when the data plan connector returns both a data limit and a
 * billing day. generateReport reads the two values again and stores them in the card. No event
 * data is cached, so the card reflects the connector's values at report time.
 */
package ch.dorlevan.nxdroid.wall.logic.impl;

import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.CardLogic;
import ch.dorlevan.nxdroid.wall.logic.EventType;
import ch.dorlevan.nxdroid.wall.logic.TriggeredLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.DataPlanInformationDBLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Detects a {@link ch.dorlevan.nxdroid.wall.logic.EventType#DataPlanConfigured}
 * event. When a data limit and a cycle start day are configured, a data plan
 * information card is created.
 */
public class DataPlanInformationCardLogic extends TriggeredLogic {
	/**
	 * Data access object.
	 */
	private final DataPlanInformationDBLogic dbLogic;

	/**
	 * Service wrapper.
	 */
	private final WallManager.Services services;

	/**
	 * Triggering event types.
	 */
	private static final List<EventType> eventTypes = new ArrayList<EventType>(
	        Collections.singletonList(EventType.DataPlanConfigured));

	/**
	 * The wall manager is used only for its services wrapper.
	 */
	public DataPlanInformationCardLogic(DataPlanInformationDBLogic dbLogic,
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
		// The null check keeps a null event from being dereferenced.
		if (event != null && event.type == EventType.DataPlanConfigured) {
			Long dataLimit = this.services.connectors.dataPlan
			        .getDataLimit();
			Integer cycleStartDay = this.services.connectors.dataPlan
			        .getBillingDay();
			return dataLimit != null && cycleStartDay != null;
		} else {
			return false;
		}
	}

	@Override
	public final void generateReport(CardLogic.ReportListener2 listener) {
		// Values are fetched again here rather than carried over from meetsCriteria, so a change
		// between the two calls is picked up.
		Long dataLimit = this.services.connectors.dataPlan
		        .getDataLimit();
		Integer cycleStartDay = this.services.connectors.dataPlan
		        .getBillingDay();
		this.dbLogic.createCard(dataLimit, cycleStartDay);
	}

	@Override
	public final List<EventType> getTriggers2() {
		return DataPlanInformationCardLogic.eventTypes;
	}
}

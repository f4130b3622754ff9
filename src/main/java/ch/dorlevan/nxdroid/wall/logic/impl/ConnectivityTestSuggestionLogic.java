/*
 * Tracks two events with a pair of flags. meetsCriteria sets testEnded on ConnectivityTestEnded
 * and noConnectivity on NoConnectivity, and returns true while either flag is set. generateReport
 * clears the stored suggestions for the first and creates a no connectivity card for the second,
 * resetting each flag it acted on. The logic is never eligible.
 */
package ch.dorlevan.nxdroid.wall.logic.impl;

import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.CardLogic;
import ch.dorlevan.nxdroid.wall.logic.EventType;
import ch.dorlevan.nxdroid.wall.logic.TriggeredLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.ConnectivityTestSuggestionNoConnectivityDBLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * When a {@link ch.dorlevan.nxdroid.wall.logic.EventType#ConnectivityTestEnded}
 * event occurs, the connectivity test suggestions are cleared. We
 * furthermore check for {@link ch.dorlevan.nxdroid.wall.logic.EventType#NoConnectivity}
 * event and create a no connectivity suggestion card in this case.
 */
public class ConnectivityTestSuggestionLogic extends TriggeredLogic {
	/**
	 * Data access object.
	 */
	private final ConnectivityTestSuggestionNoConnectivityDBLogic dbLogic;

	/**
	 * Cached event data.
	 */
	private boolean testEnded;
	/**
	 * Both flags persist across meetsCriteria calls until generateReport resets them, so an
	 * unrelated or null event still returns true while one is pending.
	 */
	private boolean noConnectivity;

	/**
	 * Triggering event types.
	 */
	private static final List<EventType> eventTypes = new ArrayList<EventType>(
	        Arrays.asList(EventType.ConnectivityTestEnded,
	                EventType.NoConnectivity));

	public ConnectivityTestSuggestionLogic(
	        ConnectivityTestSuggestionNoConnectivityDBLogic dbLogic,
	        WallManager wallManager) {
		this.dbLogic = dbLogic;
	}

	@Override
	public final boolean isEligible() {
		// Never eligible.
		return false;
	}

	@Override
	public final boolean meetsCriteria(CardEvent event, int cardsInBinCount) {
		if (event != null) {
			switch (event.type) {
			case ConnectivityTestEnded:
				this.testEnded = event.type
				        .equals(EventType.ConnectivityTestEnded);
				break;
			case NoConnectivity:
				this.noConnectivity = event.type
				        .equals(EventType.NoConnectivity);
				break;
			default:
				break;
			}
		}
		return this.testEnded || this.noConnectivity;
	}

	@Override
	public final void generateReport(CardLogic.ReportListener2 listener) {
		// Both actions can run in one report when both events arrived before it.
		if (this.testEnded) {
			this.dbLogic.clearSuggestions();
			this.testEnded = false;
		}
		if (this.noConnectivity) {
			// The flag is cleared after the card is created, so several NoConnectivity events
			// received before one report produce a single card.
			this.dbLogic.createCard();
			this.noConnectivity = false;
		}
	}

	@Override
	public final List<EventType> getTriggers2() {
		return ConnectivityTestSuggestionLogic.eventTypes;
	}
}

/*
 * Turns an AllCardsDisabled event into a stored card. meetsCriteria accepts only that event type,
 * and generateReport then asks the data access object to create the card. isEligible always
 * returns false, and getTriggers2 hands back the shared one-element trigger list.
 */
package ch.dorlevan.nxdroid.wall.logic.impl;

import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.CardLogic;
import ch.dorlevan.nxdroid.wall.logic.EventType;
import ch.dorlevan.nxdroid.wall.logic.TriggeredLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.AllCardsDisabledDBLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * When an {@link ch.dorlevan.nxdroid.wall.logic.EventType#AllCardsDisabled}
 * event is received, we create an all cards disabled card.
 */
public class AllCardsDisabledCardLogic extends TriggeredLogic {
	/**
	 * Data access object.
	 */
	private final AllCardsDisabledDBLogic dbLogic;

	/**
	 * Triggering event type.
	 */
	private static final List<EventType> eventTypes = new ArrayList<EventType>(
			Collections.singletonList(EventType.AllCardsDisabled));

	public AllCardsDisabledCardLogic(AllCardsDisabledDBLogic dbLogic,
	        WallManager wallManager) {
		this.dbLogic = dbLogic;
	}

	@Override
	public final boolean isEligible() {
		// Must never be eligible.
		return false;
	}

	@Override
	public final boolean meetsCriteria(CardEvent event, int cardsInBinCount) {
		// A null event is rejected before its type is read, so equals is never called on a null
		// event.
		return event != null && event.type.equals(EventType.AllCardsDisabled);
	}

	@Override
	public final void generateReport(CardLogic.ReportListener2 listener) {
		// No bundle is passed to the listener; the card is only stored through the data access
		// object.
		this.dbLogic.createCard();
	}

	@Override
	public final List<EventType> getTriggers2() {
		return AllCardsDisabledCardLogic.eventTypes;
	}
}

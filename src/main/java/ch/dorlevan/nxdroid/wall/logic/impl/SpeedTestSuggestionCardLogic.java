/*
 * Listens for SpeedTestEnded events, but meetsCriteria returns false for every event, including
 * that one, because its only switch case just breaks. When generateReport is invoked, it creates a
 * speed-test suggestion through dbLogic.
 */
package ch.dorlevan.nxdroid.wall.logic.impl;

import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.CardLogic;
import ch.dorlevan.nxdroid.wall.logic.EventType;
import ch.dorlevan.nxdroid.wall.logic.TriggeredLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.SpeedTestSuggestionDBLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpeedTestSuggestionCardLogic extends TriggeredLogic {

    private static final List<EventType> supportedCardTypes = new ArrayList<>(Arrays.asList(
            EventType.SpeedTestEnded
    ));

    private final SpeedTestSuggestionDBLogic dbLogic;

    public SpeedTestSuggestionCardLogic(SpeedTestSuggestionDBLogic dbLogic) {
        this.dbLogic = dbLogic;
    }

    @Override
    public final void generateReport(CardLogic.ReportListener2 listener) {
        dbLogic.createSpeedTestSuggestion();
    }

    @Override
    public final boolean isEligible() {
        return false;
    }

    @Override
    public final boolean meetsCriteria(CardEvent event, int from) {
        // Nothing below assigns this, so the method returns false on every path.
        boolean criteriaMet = false;

        if (event != null) {
            switch (event.type) {
                case SpeedTestEnded:
                    break;
            }
        }

        return criteriaMet;
    }

    @Override
    public final List<EventType> getTriggers2() {
        return supportedCardTypes;
    }
}

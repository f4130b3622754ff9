/*
 * Turns a NewSurvey event carrying a SURVEY_CODE extra into a stored survey and a card bundle.
 * meetsCriteria saves the code and returns true only when the code is non-null. generateReport
 * then stores it and reports a card with its type and timestamp, or null when the store returns a
 * negative id. The surveyCode field links the two calls, so a report uses the code from the last
 * event that had the key.
 */
package ch.dorlevan.nxdroid.wall.logic.impl;

import android.os.Bundle;

import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.CardLogic;
import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.logic.EventType;
import ch.dorlevan.nxdroid.wall.logic.TriggeredLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.SurveyDBLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SurveyCardLogic extends TriggeredLogic {

    private static final List<EventType> supportedCardTypes = new ArrayList<>(Collections.singletonList(
            EventType.NewSurvey
    ));

    private final SurveyDBLogic dbLogic;
    private final WallManager.Services appContext;

    /**
     * Not cleared after a report, so it keeps the last code read from an event that had the key.
     */
    private String surveyCode;

    public SurveyCardLogic(SurveyDBLogic dbLogic, WallManager wallManager) {
        this.dbLogic = dbLogic;
        this.appContext = wallManager.services;
    }

    @Override
    public final void generateReport(CardLogic.ReportListener2 listener) {
        Bundle card = null;

        int id = dbLogic.createSurvey(surveyCode);
        // A negative id means the survey was not stored, and the listener receives null.
        if (id >= 0) {
            card = new Bundle();
            card.putInt("CARD_TYPE", CardType.Survey.getValue());
            card.putLong("TIMESTAMP",appContext.clock.currentTimeMillis());
        }
        listener.onReport(card);

    }

    @Override
    public final boolean isEligible() {
        return true;
    }

    @Override
    public final boolean meetsCriteria(CardEvent event,int from) {
        boolean criteriaMet = false;

        if (event.type == EventType.NewSurvey) {
            Bundle extras = event.data;
            // Missing data or a missing key leaves surveyCode unchanged and returns false.
            if (extras != null && extras.containsKey("SURVEY_CODE")) {
                surveyCode = extras.getString("SURVEY_CODE");
                criteriaMet = (surveyCode != null);
            }

        }

        return criteriaMet;
    }

    @Override
    public final List<EventType> getTriggers2() {
        return supportedCardTypes;
    }
}

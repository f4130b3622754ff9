/*
 * Manages a 4G speed-test suggestion through two flags that meetsCriteria sets and generateReport
 * consumes. A finished speed test or leaving 4G sets speedTestEnded, which clears stored
 * suggestions. Reaching 4G while the first-time setting is on and no suggestion is visible sets
 * reached4g, which creates a suggestion and turns the setting off. SIM changes and FirstTime
 * events turn the setting back on. meetsCriteria returns true while either flag is set.
 */
package ch.dorlevan.nxdroid.wall.logic.impl;

import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.CardLogic;
import ch.dorlevan.nxdroid.wall.logic.EventType;
import ch.dorlevan.nxdroid.wall.logic.TriggeredLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.SpeedTestSuggestion4gDBLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpeedTestSuggestion4gCardLogic extends TriggeredLogic {

    private static final List<EventType> supportedCardTypes = new ArrayList<>(Arrays.asList(
            EventType.SpeedTestEnded,
            EventType._4gReached,
            EventType.SimCardChanged,
            EventType.OutOf4g,
            EventType.FirstTime
    ));

    private final SpeedTestSuggestion4gDBLogic dbLogic;
    private final WallManager.Services appContext;

    /**
     * Both flags persist across meetsCriteria calls until generateReport resets them, so a flag
     * set by an earlier event keeps the criteria true for later events.
     */
    private boolean speedTestEnded = false;
    private boolean reached4g = false;

    public SpeedTestSuggestion4gCardLogic(SpeedTestSuggestion4gDBLogic dbLogic, WallManager.Services appContext) {
        this.dbLogic = dbLogic;
        this.appContext = appContext;
    }

    @Override
    public final void generateReport(CardLogic.ReportListener2 listener) {
        if (speedTestEnded) {
            speedTestEnded = false;
            // Clearing runs before creation, so when both flags are set the new suggestion
            // survives.
            dbLogic.clearSpeedTestSuggestions4g();
        }

        if (reached4g) {
            dbLogic.createSpeedTestSuggestion4g();
            reached4g= false;
            // After this, another suggestion needs a SimCardChanged or FirstTime event to turn the
            // setting back on first.
            appContext.settingsStore.setFirstTimeSpeedTest(false);
        }
    }

    @Override
    public final boolean isEligible() {
        return false;
    }

    @Override
    public final boolean meetsCriteria(CardEvent event, int from) {
        boolean criteriaMet = false;

        if (event != null) {
            switch (event.type) {
                case SpeedTestEnded:
                    speedTestEnded = event.type.equals(EventType.SpeedTestEnded);
                    break;
                case SimCardChanged:
                case FirstTime:
                    appContext.settingsStore.setFirstTimeSpeedTest(true);
                    break;
                case _4gReached:
                    // Requires both the first-time setting and no visible suggestion; otherwise
                    // the 4G event leaves reached4g unchanged.
                    if (appContext.settingsStore.isFirstTimeSpeedTest() && !dbLogic.hasVisibleSpeedTestSuggestion()) {
                        reached4g = event.type.equals(EventType._4gReached);
                    }
                    break;
                case OutOf4g:
                    speedTestEnded = true;
                    break;
            }
        }

        criteriaMet = speedTestEnded || reached4g;

        return criteriaMet;
    }

    @Override
    public final List<EventType> getTriggers2() {
        return supportedCardTypes;
    }
}

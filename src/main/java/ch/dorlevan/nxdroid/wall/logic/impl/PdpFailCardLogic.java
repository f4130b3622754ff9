/*
 * Stores a record for each PDPFail event. meetsCriteria accepts only events of that type and keeps
 * their data bundle. generateReport then reads the reason, the foreground process and an optional
 * event timestamp from that bundle and writes them through dbLogic. Because generateReport reads
 * the saved bundle, it depends on a matching meetsCriteria call having come first.
 */
package ch.dorlevan.nxdroid.wall.logic.impl;

import android.os.Bundle;

import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.CardLogic;
import ch.dorlevan.nxdroid.wall.logic.EventType;
import ch.dorlevan.nxdroid.wall.logic.TriggeredLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.PdpFailDBLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PdpFailCardLogic extends TriggeredLogic {

    private static final List<EventType> supportedCardTypes = new ArrayList<>(Arrays.asList(
            EventType.PDPFail
    ));

    private final PdpFailDBLogic dbLogic;
    private final WallManager.Services appContext;

    /**
     * Set by meetsCriteria from the last matching event's data. generateReport dereferences it
     * directly, so it must be filled by then.
     */
    private Bundle eventExtras;

    public PdpFailCardLogic(PdpFailDBLogic dbLogic, WallManager.Services appContext) {
        this.dbLogic = dbLogic;
        this.appContext = appContext;
    }

    @Override
    public final void generateReport(CardLogic.ReportListener2 listener) {
        String reason = eventExtras.getString("REASON");
        String fgProcess = eventExtras.getString("FG_PROCESS");
        long now = appContext.clock.currentTimeMillis();
        // The current clock time is the fallback when the event carries no EVENT_TIMESTAMP key.
        long timestamp = now;
        if (eventExtras.containsKey("EVENT_TIMESTAMP")) {
            timestamp = eventExtras.getLong("EVENT_TIMESTAMP");
        }

        dbLogic.createPdpFail(reason,fgProcess,timestamp);
    }

    @Override
    public final boolean isEligible() {
        return false;
    }

    @Override
    public final boolean meetsCriteria(CardEvent event,int from) {
        boolean criteriaMet = false;
        // Any other event type leaves the saved bundle unchanged and returns false.
        if (event.type == EventType.PDPFail) {
            eventExtras = event.data;

            criteriaMet = true;
        }

        return criteriaMet;
    }

    @Override
    public final List<EventType> getTriggers2() {
        return supportedCardTypes;
    }
}

/*
 * Triggered card logic for PDPDrop events. meetsCriteria accepts each such event and keeps its
 * Bundle. generateReport then reads the reason, the foreground process and a timestamp from that
 * Bundle and writes a record through the DB logic, so it must run after a true meetsCriteria.
 */
package ch.dorlevan.nxdroid.wall.logic.impl;

import android.os.Bundle;

import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.CardLogic;
import ch.dorlevan.nxdroid.wall.logic.EventType;
import ch.dorlevan.nxdroid.wall.logic.TriggeredLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.PdpDropDBLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PdpDropCardLogic extends TriggeredLogic {
  private Bundle extras;
  private final PdpDropDBLogic dbLogic;
  private static final List<EventType> triggers =
      new ArrayList<>(Arrays.asList(EventType.PDPDrop));
  private final WallManager.Services cardServices;

  public PdpDropCardLogic(PdpDropDBLogic logic, WallManager.Services services) {
    dbLogic = logic;
    cardServices = services;
  }

  @Override
  public final List<EventType> getTriggers2() {
    return triggers;
  }

  @Override
  public final boolean isEligible() {
    return false;
  }

  @Override
  public final boolean meetsCriteria(CardEvent e, int cardLimit) {
    if (e.type == EventType.PDPDrop) {
      // Keeps a reference to the event's Bundle for the later generateReport call.
      extras = e.data;
      return true;
    }
    return false;
  }

  @Override
  public final void generateReport(CardLogic.ReportListener2 listener) {
    // Missing keys give null strings, which are passed to createPdpDrop as they are.
    String reason = extras.getString("REASON"),
           fgProcess = extras.getString("FG_PROCESS");

    long internalEventTime = cardServices.clock.currentTimeMillis();
    // The event's own timestamp wins; the clock value is used only when EVENT_TIMESTAMP is absent.
    long eventTime =
        extras.containsKey("EVENT_TIMESTAMP") ? extras.getLong("EVENT_TIMESTAMP")
            : internalEventTime;
    dbLogic.createPdpDrop(reason, fgProcess, eventTime);
  }
}

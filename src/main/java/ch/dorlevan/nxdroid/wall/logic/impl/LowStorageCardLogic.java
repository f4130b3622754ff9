/*
 * Triggered card logic for low-storage events. meetsCriteria accepts any LowStorage event and
 * keeps its Bundle. generateReport then reads free and total storage and a timestamp from that
 * Bundle and writes a card through the DB logic, so it must run after a true meetsCriteria.
 */
package ch.dorlevan.nxdroid.wall.logic.impl;

import android.os.Bundle;

import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.CardLogic;
import ch.dorlevan.nxdroid.wall.logic.EventType;
import ch.dorlevan.nxdroid.wall.logic.TriggeredLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.LowStorageDBLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LowStorageCardLogic extends TriggeredLogic {
  private Bundle extras;
  private final LowStorageDBLogic dbLogic;
  private static final List<EventType> triggers =
      new ArrayList<>(Arrays.asList(EventType.LowStorage));
  private final WallManager.Services cardServices;

  public LowStorageCardLogic(LowStorageDBLogic logic, WallManager wallManager) {
    dbLogic = logic;
    cardServices = wallManager.services;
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
    if (e.type == EventType.LowStorage) {
      // Keeps a reference to the event's Bundle for the later generateReport call.
      extras = e.data;
      return true;
    }
    return false;
  }

  @Override
  public final void generateReport(CardLogic.ReportListener2 listener) {
    // Bundle.getLong gives 0 for a missing key, so absent sizes are stored as 0.
    long freeStorage = extras.getLong("FREE_STORAGE"),
         totalStorage = extras.getLong("TOTAL_STORAGE");

    long internalEventTime = cardServices.clock.currentTimeMillis();
    // The event's own timestamp is preferred; the clock is used only when EVENT_TIMESTAMP is
    // absent.
    long eventTime =
        extras.containsKey("EVENT_TIMESTAMP") ? extras.getLong("EVENT_TIMESTAMP")
            : internalEventTime;
    dbLogic.createCard(freeStorage, totalStorage, eventTime);
  }
}

/*
 * Periodic card logic whose meetsCriteria fetches recent signal statistics from the traffic
 * connector, starting at lastCheckTime, and stores the three second counters in fields. It then
 * returns false whatever the data shows, so no card ever follows. The remaining overrides return
 * null, false or zero, or have empty bodies.
 */
package ch.dorlevan.nxdroid.wall.logic.impl;

import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.nxdroid.wall.model.SignalStats;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.CardLogic;
import ch.dorlevan.nxdroid.wall.logic.EventType;
import ch.dorlevan.nxdroid.wall.logic.PeriodicLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.High4GUsageDBLogic;

import java.util.Calendar;
import java.util.List;

public class High4GUsageCardLogic extends PeriodicLogic {
  /**
   * lastCheckTime is initialised to 0 and never reassigned here, so every query starts at time 0.
   * The counter fields are null until the first non-null SignalStats.
   */
  private Long lastCheckTime = 0L, rxLevSeconds, rscpSeconds, rsrpSeconds;
  private final High4GUsageDBLogic dbLogic;

  public High4GUsageCardLogic(High4GUsageDBLogic logic, WallManager.Services services) {
    super(services);
    dbLogic = logic;
  }

  @Override
  public final List<EventType> getTriggers() {
    return null;
  }

  @Override
  public final boolean isEligible() {
    return false;
  }

  @Override
  public final boolean meetsCriteria(CardEvent e, int cardLimit) {
    SignalStats counters4g = environment.connectors.traffic.getRecentStats(lastCheckTime);
    // When the connector returns null, the fields keep the values from the previous call.
    if (counters4g != null) {
      rxLevSeconds = counters4g.rxLevSeconds;
      rscpSeconds = counters4g.rscpSeconds;
      rsrpSeconds = counters4g.rsrpSeconds;
    }
    return false;
  }

  @Override
  public final void generateReport(CardLogic.ReportListener2 listener) {

  }

  @Override
  public final void execute() {

  }

  @Override
  public final long getWindowMillis() {
    return 0;
  }

  @Override
  public final long getLastRunTime() {
    return 0;
  }

  @Override
  public final Calendar getScheduledCalendar() {
    return null;
  }
}

/*
 * Makes at most one check per calendar week, and creates a card for the app with the largest
 * combined background cellular and Wi-Fi bytes in the prior week. meetsCriteria proceeds only when
 * the data plan has both a billing day and a getDataLimit value. It keeps a timestamp in
 * settingsStore to tell whether the current week has already been handled. The winning app is left
 * in fields, so generateReport must follow a true result, because it reads those fields.
 */
package ch.dorlevan.nxdroid.wall.logic.impl;

import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.nxdroid.wall.model.AppUsage;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.CardLogic;
import ch.dorlevan.nxdroid.wall.logic.EventType;
import ch.dorlevan.nxdroid.wall.logic.PeriodicLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.HighBackgroundTrafficDBLogic;
import ch.dorlevan.nxdroid.wall.scheduling.WeekUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Once a week, finds the app with the most background mobile and Wi-Fi bytes in the previous week.
 * The fields keep the winner for generateReport.
 */
public class HighBackgroundTrafficCardLogic extends PeriodicLogic {
  private String appName;
  /**
   * Set on each meetsCriteria call that gets this far, and passed to createCard unchanged.
   */
  private Long periodStart, periodEnd, appBytes;
  /**
   * Running maximum for one scan. It is set back to 0 after a winner is found, so the next week's
   * scan starts fresh.
   */
  private long maxBytes = 0;
  private Long appForegroundSeconds;
  private final HighBackgroundTrafficDBLogic dbLogic;

  public HighBackgroundTrafficCardLogic(HighBackgroundTrafficDBLogic logic, WallManager.Services services) {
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
    periodStart = environment.clock.currentTimeMillis();
    Calendar startCal = environment.clock.getCalendar();

    startCal.setTime(new Date(periodStart));

    periodEnd = environment.connectors.dataPlan.getDataLimit();

    // Without a billing day or a getDataLimit value, no check happens and the stored timestamp is
    // left untouched.
    if (environment.connectors.dataPlan.getBillingDay() != null && periodEnd != null) {
      long purgeTimestamp = environment.settingsStore.getProcessSaved();

      // -1 means no timestamp is saved yet. The first call only stores now and returns false, so
      // the first card can come at the earliest in a later week.
      if (purgeTimestamp == -1) {
        environment.settingsStore.setProcessSaved(startCal.getTime().getTime());

      } else {
        // Calendar.getTime returns a new Date, so changing d below does not move startCal.
        Date d = startCal.getTime();
        d.setTime(purgeTimestamp);
        Calendar purgeTime = environment.clock.getCalendar();
        purgeTime.setTime(d);

        // Example: saved in week 10 and now in week 11 gives true through the WEEK_OF_YEAR test;
        // saved in week 52 and now in week 1 of the next year gives true through the YEAR test.
        if (startCal.get(Calendar.YEAR) > purgeTime.get(Calendar.YEAR) || startCal.get(Calendar.WEEK_OF_YEAR) > purgeTime.get(Calendar.WEEK_OF_YEAR)) { //this will prevent data purge until the beginning of the week
          if (startCal.get(Calendar.DAY_OF_WEEK) >= startCal.getFirstDayOfWeek()) { //now is the beginning of the week
            environment.settingsStore.setProcessSaved(startCal.getTime().getTime()); //reset purge time

            //get previous week time limits:
            startCal.add(Calendar.WEEK_OF_YEAR, -1);
            // startCal was moved back one week just above, so the week handed to WeekUtils is the
            // previous week rather than the current one.
            Date weekStart = WeekUtils.getWeekStart(startCal.getTime(), startCal.getFirstDayOfWeek()),
                 weekEnd = WeekUtils.getWeekEnd(weekStart, startCal.getFirstDayOfWeek());

            List<AppUsage> appUsageList = environment.connectors.traffic.getAppTraffics(weekStart, weekEnd);

            if (appUsageList != null && appUsageList.size() > 0) {
              for (AppUsage a : appUsageList) {
                int uid = a.uid;
                // Entries with uid 0 are skipped entirely.
                if (uid != 0) {
                  long bytes = a.getBackgroundCellularBytes() + a.getBackgroundWifiBytes();
                  // The comparison is strict, so on a tie the app that comes first in the list
                  // keeps the spot.
                  if (bytes > maxBytes) {
                    appName = a.appName;
                    maxBytes = bytes;
                    appBytes = bytes;
                    appForegroundSeconds = a.getForegroundSeconds();
                  }
                }
              }

              // Only maxBytes is reset; appName, appBytes and appForegroundSeconds stay for generateReport. If
              // every app has zero bytes, no card is made.
              if (maxBytes > 0) { //reset max bytes
                maxBytes = 0;
                return true;
              }
            }
          }
        }
      }
    }

    return false;
  }

  @Override
  public final void generateReport(CardLogic.ReportListener2 listener) {
    // Uses the fields left by the last true meetsCriteria. The listener is never called here.
    dbLogic.createCard(appName, appBytes, appForegroundSeconds, periodStart, periodEnd);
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

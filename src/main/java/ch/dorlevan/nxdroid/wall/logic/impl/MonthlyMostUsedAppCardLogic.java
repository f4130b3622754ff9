/*
 * Keeps a period end timestamp in settingsStore. Once the clock passes it, the top app for the
 * calendar month ending then is written through the DB logic. The first meetsCriteria call, when
 * the stored value is -1, only sets the end to the last millisecond of next month and declines.
 * generateReport derives the month start from the stored end and queries getTopApp. It then moves
 * the stored end to the close of the current month, so meetsCriteria stays false until that month
 * is over.
 */
package ch.dorlevan.nxdroid.wall.logic.impl;

import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.nxdroid.wall.model.AppUsage;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.CardLogic;
import ch.dorlevan.nxdroid.wall.logic.EventType;
import ch.dorlevan.nxdroid.wall.logic.PeriodicLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.MonthlyMostUsedAppDBLogic;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Reports the most used app once per period. The end of the period is kept in settingsStore.
 */
public class MonthlyMostUsedAppCardLogic extends PeriodicLogic {
  private MonthlyMostUsedAppDBLogic dbLogic;

  public MonthlyMostUsedAppCardLogic(MonthlyMostUsedAppDBLogic logic, WallManager.Services services) {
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
    // endTime is a Long, so the -1 comparison unboxes it.
    Long endTime = environment.settingsStore.getMostMonthlyAppTimestamp();

    // Example: a first call on 10 March stores 30 April 23:59:59.999, so the first report covers
    // April.
    if (endTime == -1) {
      //Set the end time to the end of next month
      Calendar c = environment.clock.getCalendar();
      c.setTimeInMillis(environment.clock.currentTimeMillis());
      c.add(Calendar.MONTH, 1);
      setPeriodEnd(c.getTimeInMillis());
      return false;
    }

    return environment.clock.currentTimeMillis() > endTime;
  }

  private void setPeriodEnd(Long time) {
    Calendar c = environment.clock.getCalendar();
    c.setTimeInMillis(time);
    // getActualMaximum gives the length of this particular month.
    c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
    // getMaximum gives 23, 59, 59 and 999, which makes the result the last millisecond of that
    // day.
    c.set(Calendar.HOUR_OF_DAY, c.getMaximum(Calendar.HOUR_OF_DAY));
    c.set(Calendar.MINUTE, c.getMaximum(Calendar.MINUTE));
    c.set(Calendar.SECOND, c.getMaximum(Calendar.SECOND));
    c.set(Calendar.MILLISECOND, c.getMaximum(Calendar.MILLISECOND));
    environment.settingsStore.setMostMonthlyAppTimestamp(c.getTimeInMillis());
  }

  @Override
  public final void generateReport(CardLogic.ReportListener2 listener) {
    //get time window
    Long periodEnd = environment.settingsStore.getMostMonthlyAppTimestamp();
    Calendar c = environment.clock.getCalendar();
    c.setTimeInMillis(periodEnd);
    // The end Date is captured before c is reset to the month start, because getTime returns a
    // separate Date.
    Date periodEndDate = c.getTime();
    // The minimums are day 1 and 0 for each time field, so the start is midnight on the first day
    // of the period end's month.
    c.set(Calendar.DAY_OF_MONTH, c.getMinimum(Calendar.DAY_OF_MONTH));
    c.set(Calendar.HOUR_OF_DAY, c.getMinimum(Calendar.HOUR_OF_DAY));
    c.set(Calendar.MINUTE, c.getMinimum(Calendar.MINUTE));
    c.set(Calendar.SECOND, c.getMinimum(Calendar.SECOND));
    c.set(Calendar.MILLISECOND, c.getMinimum(Calendar.MILLISECOND));
    Date periodStartDate = c.getTime();

    AppUsage appUsage = environment.connectors.traffic.getTopApp(periodStartDate, periodEndDate);

    // With no top app nothing is stored, but the period end still advances below.
    if (appUsage != null) {
      dbLogic.createMonthlyMostUsedApp(appUsage.appName, (int) appUsage.getForegroundSeconds(), appUsage.getBackgroundCellularBytes(),
          appUsage.getForegroundCellularBytes(), appUsage.getForegroundWifiBytes(), appUsage.getBackgroundWifiBytes());
    }

    // Rolls the end to the last millisecond of the month containing now, so meetsCriteria stays
    // false until that month ends.
    setPeriodEnd(environment.clock.currentTimeMillis());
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

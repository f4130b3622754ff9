/*
 * Produces a data-usage card once a billing cycle has passed. The billing day and a getDataLimit
 * value come from the data-plan connector. The last run time lives in settingsStore: execute
 * writes it, getLastRunTime reads it, and resetTime and getScheduledCalendar both build on it.
 * meetsCriteria compares now with the reset time. generateReport totals traffic for the cycle that
 * just ended, stores it, and passes the listener either a Bundle or null.
 */
package ch.dorlevan.nxdroid.wall.logic.impl;

import android.os.Bundle;

import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.CardLogic;
import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.logic.EventType;
import ch.dorlevan.nxdroid.wall.logic.PeriodicLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.MonthlyDataUsageDBLogic;
import ch.dorlevan.nxdroid.wall.scheduling.CalendarUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MonthlyDataUsageCardLogic extends PeriodicLogic {
  private Long usageBytes;
  /**
   * Most methods refresh this from the data plan before use; generateReport relies on the value
   * left by an earlier call.
   */
  private Integer resetDay;
  private final MonthlyDataUsageDBLogic dbLogic;

  private static final List<EventType> triggers =
      new ArrayList<>(Collections.singletonList(EventType.DataPlanConfigured));

  public MonthlyDataUsageCardLogic(MonthlyDataUsageDBLogic logic, WallManager WM) {
    super(WM.services);

    dbLogic = logic;
  }

  /**
   * Uses the default-zone Calendar rather than environment.clock, so the month follows the
   * device's time zone.
   */
  private static int monthOf(long time) {
    Calendar calendarDate = Calendar.getInstance();
    calendarDate.setTimeInMillis(time);
    return calendarDate.get(Calendar.MONTH);
  }

  /**
   * Moves the last run time to the billing day at 08:00:00.000 in that same month, or returns a
   * Calendar at Long.MAX_VALUE when there is no billing day. Example: last run 20 March with
   * billing day 5 gives 5 March 08:00.
   */
  private Calendar resetTime() {
    resetDay = environment.connectors.dataPlan.getBillingDay();
    long lastCheck = getLastRunTime();

    Calendar base = Calendar.getInstance();
    base.setTimeInMillis(lastCheck);

    if (resetDay != null) {
      base.set(Calendar.DATE, resetDay);
      base.set(Calendar.HOUR_OF_DAY, 8);
      base.set(Calendar.MINUTE, 0);
      base.set(Calendar.SECOND, 0);
      base.set(Calendar.MILLISECOND, 0);
    } else {
      base.setTimeInMillis(Long.MAX_VALUE);
    }

    return base;
  }

  @Override
  public final List<EventType> getTriggers() {
    return triggers;
  }

  @Override
  public final boolean isEligible() {
    return true;
  }

  @Override
  public final boolean meetsCriteria(CardEvent e, int cardLimit) {
    usageBytes = environment.connectors.dataPlan.getDataLimit();
    resetDay = environment.connectors.dataPlan.getBillingDay();

    if (resetDay != null && usageBytes != null) {
      long now = environment.clock.currentTimeMillis();
      // Example: last run 20 January with billing day 5 gives a reset time of 5 January 08:00. On
      // 6 February the months differ, so the result is true.
      long resetTime = resetTime().getTimeInMillis();
      // Matches when more than one cycle length has passed since the reset time, or when now falls
      // in a different calendar month from the reset time.
      return now - resetTime > getWindowMillis() || monthOf(now) != monthOf(resetTime);
    }

    return false;
  }

  @Override
  public final void generateReport(CardLogic.ReportListener2 listener) {
    // The clone keeps the month shift off the clock's Calendar. Going back one month puts the
    // comparison point inside the cycle that just ended.
    Calendar comparisonTime = (Calendar) environment.clock.getCalendar().clone();
    comparisonTime.add(Calendar.MONTH, -1);

    Calendar peripheryStart = CalendarUtils.getCycleStartDate(comparisonTime, resetDay);
    // End of period: one second before the next cycle starts
    Calendar peripheryEnd = (Calendar) peripheryStart.clone();
    // Adding one month and then removing one second gives the last second before the same day in
    // the next month.
    peripheryEnd.add(Calendar.MONTH, 1);
    peripheryEnd.add(Calendar.SECOND, -1);

    // True when the billing day is below 15; the flag is passed to the DB unchanged.
    boolean btwn15n30 = resetDay < 15;

    Date startDate = peripheryStart.getTime();
    Date endDate = peripheryEnd.getTime();

    Long consumedData = environment.connectors.traffic.getTotalTraffic(startDate, endDate);

    int insert =
        dbLogic.createMonthlyDataUsage(peripheryStart.getTimeInMillis(),
            peripheryEnd.getTimeInMillis(), btwn15n30, consumedData, usageBytes);

    Bundle extras = null;

    // A negative insert result leaves extras null, and the listener still gets called with null.
    if (insert >= 0) {
      extras = new Bundle();
      extras.putInt("CARD_TYPE", CardType.MonthlyDataUsage.getValue());
      extras.putLong("DATA_CONSUMED", consumedData);
      extras.putLong("TIMESTAMP", environment.clock.currentTimeMillis());
    }

    listener.onReport(extras);
  }

  @Override
  public final void execute() {
    // Saving now as the last run moves resetTime and getScheduledCalendar forward to the next
    // billing day.
    environment.settingsStore.setLastMonth(environment.clock.currentTimeMillis());
  }

  @Override
  public final long getWindowMillis() {
    resetDay = environment.connectors.dataPlan.getBillingDay();
    // Cycle length in days times 86,400,000 ms per day; for example, 30 days gives 2,592,000,000
    // ms. With no billing day the window is Long.MAX_VALUE.
    return resetDay != null ? CalendarUtils.getCycleLength(resetTime(), resetDay)
        * 86400000L : Long.MAX_VALUE;
  }

  @Override
  public final long getLastRunTime() {
    return environment.settingsStore.getLastMonth();
  }

  @Override
  public final Calendar getScheduledCalendar() {
    resetDay = environment.connectors.dataPlan.getBillingDay();
    long lastCheck = getLastRunTime();

    Calendar billingCycleStart = Calendar.getInstance();
    billingCycleStart.setTimeInMillis(lastCheck);

    if (resetDay != null) {
      // A last run on or after 08:00 of the billing day pushes the next run into the following
      // month. Example: last run 10 May with billing day 5 gives 5 June 08:00; last run 3 May
      // gives 5 May 08:00.
      if (billingCycleStart.get(Calendar.DATE) > resetDay
          || (billingCycleStart.get(Calendar.DATE) == resetDay
              && billingCycleStart.get(Calendar.HOUR_OF_DAY) >= 8)) {
        billingCycleStart.add(Calendar.MONTH, 1);
      }

      billingCycleStart.set(Calendar.DATE, resetDay);
      billingCycleStart.set(Calendar.HOUR_OF_DAY, 8);
      billingCycleStart.set(Calendar.MINUTE, 0);
      billingCycleStart.set(Calendar.SECOND, 0);
      billingCycleStart.set(Calendar.MILLISECOND, 0);
    } else {
      billingCycleStart.setTimeInMillis(Long.MAX_VALUE);
    }

    return billingCycleStart;
  }
}

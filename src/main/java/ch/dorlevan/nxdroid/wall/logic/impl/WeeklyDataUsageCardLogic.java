/*
 * Produces a card about the previous week's data usage once a data plan is configured.
 * meetsCriteria loads the plan limit and billing day into fields and decides whether a weekly run
 * is due. It compares now with 8:00 on the first day of the week that holds the last run.
 * generateReport uses billingDay from that call to measure last week's traffic and the traffic so
 * far in the billing cycle. It adjusts the cycle counts when the plan was set mid-cycle, stores a
 * row and reports a card. execute saves the run time that meetsCriteria and getScheduledCalendar
 * read back.
 */
package ch.dorlevan.nxdroid.wall.logic.impl;

import android.os.Bundle;

import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.CardLogic;
import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.logic.EventType;
import ch.dorlevan.nxdroid.wall.logic.PeriodicLogic;
import ch.dorlevan.nxdroid.wall.persistence.logic.card.WeeklyDataUsageDBLogic;
import ch.dorlevan.nxdroid.wall.scheduling.CalendarUtils;
import ch.dorlevan.nxdroid.wall.scheduling.WeekUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class WeeklyDataUsageCardLogic extends PeriodicLogic {

    private static final List<EventType> supportedCardTypes = new ArrayList<>(Collections.singletonList(
            EventType.DataPlanConfigured
    ));
    private final WeeklyDataUsageDBLogic dbLogic;

    /**
     * Set by meetsCriteria; billingDay is also refreshed by getScheduledCalendar. generateReport
     * uses both.
     */
    private Long dataBytes;
    private Integer billingDay;

    public WeeklyDataUsageCardLogic(WeeklyDataUsageDBLogic dbLogic, WallManager.Services appContext) {
        super(appContext);
        this.dbLogic = dbLogic;
    }

    public WeeklyDataUsageCardLogic(WeeklyDataUsageDBLogic dbLogic, WallManager wallManager) {
        this(dbLogic, wallManager.services);
    }

    /**
     * Week number from the clock's calendar, so it follows that calendar's week rules.
     */
    private int getWeekOfYear(long time) {
        Calendar c = environment.clock.getCalendar();
        c.setTimeInMillis(time);
        return c.get(Calendar.WEEK_OF_YEAR);
    }

    @Override
    public final void generateReport(CardLogic.ReportListener2 listener) {
        Calendar reportStart = environment.clock.getCalendar();
        Calendar weekStartCalendar = environment.clock.getCalendar();
        Calendar weekEndCalendar = environment.clock.getCalendar();
        Calendar dataPlanStart = environment.clock.getCalendar();

        // Moving back one week makes the report cover the previous week.
        reportStart.add(Calendar.WEEK_OF_YEAR, -1);

        Date startOfWeek = WeekUtils.startOfWeek(reportStart.getTime());
        Date weekStart = WeekUtils.startOfWeek(startOfWeek);
        // weekEnd is seven days after weekStart minus one second, so the range stops just before
        // the following week begins.
        Calendar weekEnd = Calendar.getInstance();
        weekEnd.setTime(weekStart);
        weekEnd.add(Calendar.DAY_OF_MONTH, 7);
        weekEnd.add(Calendar.SECOND, -1);

        Date endOfWeek = weekEnd.getTime();

        weekStartCalendar.setTime(startOfWeek);
        weekEndCalendar.setTime(endOfWeek);
        // The billing cycle start is derived relative to the end of the reported week.
        Calendar billingDayStart = CalendarUtils.getCycleStartDate(weekEndCalendar, billingDay);

        // When the billing cycle began inside the reported week, weekly usage is counted only from
        // the cycle start.
        if (weekStartCalendar.before(billingDayStart) && weekEndCalendar.after(billingDayStart)) {
            startOfWeek = billingDayStart.getTime();
        }

        int billingCycleDays = CalendarUtils.getDaysElapsedInCycle(weekEndCalendar, billingDay);
        int billingCycleLength = CalendarUtils.getCycleLength(weekEndCalendar, billingDay);

        // if the data plan was set after the start of the cycle
        // the usage and cycle length should intersect
        dataPlanStart.setTimeInMillis(environment.connectors.dataPlan.getCycleStartMillis());
        // Example: the cycle starts on the 1st and the plan was set on the 5th, so difference is
        // 4. A 30-day cycle then counts 26 days, and 10 elapsed days become 6.
        if (billingDayStart.before(dataPlanStart) && weekEndCalendar.after(dataPlanStart)) {
            Date ds = billingDayStart.getTime();
            Date de = dataPlanStart.getTime();
            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();

            cal1.setTime(ds);
            cal1.set(Calendar.HOUR_OF_DAY, 0);
            cal1.set(Calendar.MINUTE, 0);
            cal1.set(Calendar.SECOND, 0);
            cal1.set(Calendar.MILLISECOND, 0);

            cal2.setTime(de);
            cal2.set(Calendar.HOUR_OF_DAY, 0);
            cal2.set(Calendar.MINUTE, 0);
            cal2.set(Calendar.SECOND, 0);
            cal2.set(Calendar.MILLISECOND, 0);

            // Both times are truncated to midnight first, so the integer division counts calendar
            // days between the two dates.
            int difference = (int) ((cal2.getTimeInMillis() - cal1.getTimeInMillis()) / (24L * 60L * 60L * 1000L));
            billingCycleLength -= difference;
            billingCycleDays -= difference;
        }

        Long usage = environment.connectors.traffic.getTotalTraffic(startOfWeek, endOfWeek);
        Date billingDayStartDate = billingDayStart.getTime();
        // Cycle usage runs from the billing cycle start to the end of the reported week, not to
        // now.
        Long cycleUsage = environment.connectors.traffic.getTotalTraffic(billingDayStartDate, endOfWeek);
        int id = dbLogic.createWeeklyDataUsage(billingCycleDays, billingCycleLength, usage, cycleUsage, dataBytes);
        Bundle card = null;
        // A negative id means no row was stored, and the listener receives null.
        if (id >= 0) {
            card = new Bundle();
            card.putInt("CARD_TYPE", CardType.WeeklyDataUsage.getValue());
            card.putLong("DATA_CONSUMED", usage);
            card.putLong("TIMESTAMP", environment.clock.currentTimeMillis());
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

        dataBytes = environment.connectors.dataPlan.getDataLimit();
        billingDay = environment.connectors.dataPlan.getBillingDay();

        long currentTime = environment.clock.currentTimeMillis();
        long lastSchedTimeUtc = getLastRunTime();

        Calendar cal = environment.clock.getCalendar();
        // Moves the last run time to 8:00 on the first day of its week; this is the reference
        // point for being due.
        cal.setTimeInMillis(lastSchedTimeUtc);
        int firstDayOfWeek = cal.getFirstDayOfWeek();
        cal.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);
        cal.set(Calendar.HOUR_OF_DAY, 8);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        long scheduledTime = cal.getTimeInMillis();

        Calendar curCal = environment.clock.getCalendar();
        curCal.setTimeInMillis(currentTime);

        Calendar oldCal = environment.clock.getCalendar();
        oldCal.setTimeInMillis(scheduledTime);
        // align the scheduled time when only one of both times has a DST offset
        int newOffset = curCal.get(Calendar.DST_OFFSET);
        int oldOffset = oldCal.get(Calendar.DST_OFFSET);
        if ((oldOffset > 0) && (newOffset == 0)) {
            scheduledTime += oldOffset;
        } else if ((oldOffset == 0) && (newOffset > 0)) {
            scheduledTime -= newOffset;
        }
        // due if more than a week has passed or the scheduled week is the current one
        boolean weekhit = (currentTime - scheduledTime) > (7L * 24L * 60L * 60L * 1000L)
                || (getWeekOfYear(currentTime) == getWeekOfYear(scheduledTime));

        // A due week still yields false until both the billing day and the data limit are
        // configured.
        criteriaMet = weekhit && (billingDay != null) && (dataBytes != null);
        return criteriaMet;
    }

    @Override
    public final List<EventType> getTriggers() {
        return supportedCardTypes;
    }

    @Override
    public final long getLastRunTime() {
        return environment.settingsStore.getWeeklyUsageTimestamp();
    }

    @Override
    public final void execute() {
        environment.settingsStore.setWeeklyUsageTimestamp(environment.clock.currentTimeMillis());
    }

    @Override
    public final long getWindowMillis() {
        // One week, which is 604,800,000 ms.
        return 7L * 24L * 60L * 60L * 1000L;
    }

    @Override
    public final Calendar getScheduledCalendar() {
        billingDay = environment.connectors.dataPlan.getBillingDay();
        long lastSchedTimeUtc = getLastRunTime();
        Calendar scheduledCalendar = environment.clock.getCalendar();
        scheduledCalendar.setTimeInMillis(lastSchedTimeUtc);
        if (billingDay != null) {
            int firstDayOfWeek = scheduledCalendar.getFirstDayOfWeek();
            if ((scheduledCalendar.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek)
                    || (scheduledCalendar.get(Calendar.HOUR_OF_DAY) >= 8)) {
                // move to the next week unless the last run was before 8:00 on the first day of the week
                scheduledCalendar.add(Calendar.DAY_OF_MONTH, 7);
            }
            // Example in a locale whose weeks start on Monday: a last run on Wednesday at 10:00
            // moves to the next Wednesday and then back to that week's Monday at 8:00.
            scheduledCalendar.set(Calendar.DAY_OF_WEEK, scheduledCalendar.getFirstDayOfWeek());
            scheduledCalendar.set(Calendar.HOUR_OF_DAY, 8);
            scheduledCalendar.set(Calendar.MINUTE, 0);
            scheduledCalendar.set(Calendar.SECOND, 0);
            scheduledCalendar.set(Calendar.MILLISECOND, 0);
        } else {
            // Without a billing day, the scheduled time is pushed to the largest possible value.
            scheduledCalendar.setTimeInMillis(Long.MAX_VALUE);
        }

        return scheduledCalendar;
    }
}

/*
 * Answers data-plan cycle questions for a given date and a reset day of the month by delegating to
 * CalendarUtils. Every method but getNumDaysToNextDataPlan passes its arguments straight through,
 * and that one adds one to the remaining-days count.
 */
package ch.dorlevan.nxdroid.lib.util;

import ch.dorlevan.nxdroid.wall.scheduling.CalendarUtils;

import java.util.Calendar;

public class DataPlanUtils {

    public static int getDayInPlanCycle(Calendar dateToEvaluate, int gigaplanResetDay) {
        return CalendarUtils.getDaysElapsedInCycle(dateToEvaluate, gigaplanResetDay);
    }

    public static int getLeftDaysInDataPlan(Calendar dateToEvaluate, int gigaplanResetDay) {
        return CalendarUtils.getDaysRemaining(dateToEvaluate, gigaplanResetDay);
    }

    public static int getNumDaysToNextDataPlan(Calendar currentDate, int gigaplanResetDay) {
        // remaining days of the cycle plus one
        return CalendarUtils.getDaysRemaining(currentDate, gigaplanResetDay) + 1;
    }

    public static Calendar getPlanFirstDay(Calendar currentTime, int gigaplanResetDayOfMonth) {
        return CalendarUtils.getCycleStartDate(currentTime, gigaplanResetDayOfMonth);
    }

    public static int getPlanCycleDays(Calendar currentTime, int gigaplanResetDayOfMonth) {
        return CalendarUtils.getCycleLength(currentTime, gigaplanResetDayOfMonth);
    }

}

/*
 * Billing-cycle arithmetic for cycles that start on a given day of the month; field 5 is the day
 * of month and field 2 is the month.
 */
package ch.dorlevan.nxdroid.wall.scheduling;

import java.util.Calendar;

public final class CalendarUtils {
    /**
     * Day number within the cycle, starting at 1 on startDay. Example: with startDay 15, the 20th
     * gives 6; a date before startDay first adds the cycle length.
     */
    public static int getDaysElapsedInCycle(Calendar calendar, int startDay) {
        int i = calendar.get(5);
        if (i < startDay) {
            i += getCycleLength(calendar, startDay);
        }
        return i - (startDay - 1);
    }

    /**
     * Days from startDay to the end of the cycle's first month, plus the start day in the
     * following month capped at that month's length. Example: startDay 31 on 31 January gives 0 +
     * min(31, 28) = 28 in a non-leap year.
     */
    public static int getCycleLength(Calendar calendar, int startDay) {
        Calendar clone = (Calendar) calendar.clone();
        int i = clone.get(5);
        int actualMaximum = clone.getActualMaximum(5);
        clone.add(2, 1);
        int actualMaximum2 = clone.getActualMaximum(5);
        clone.add(2, -1);
        if (i < startDay) {
            actualMaximum2 = clone.getActualMaximum(5);
            clone.add(2, -1);
            actualMaximum = clone.getActualMaximum(5);
            clone.add(2, 1);
        }
        return (actualMaximum - startDay) + Math.min(startDay, actualMaximum2);
    }

    /**
     * Clamps startDay to the month's length and returns midnight of that day. Example: startDay 31
     * on 10 May gives 30 April.
     */
    public static Calendar getCycleStartDate(Calendar calendar, int startDay) {
        Calendar clone = (Calendar) calendar.clone();
        if (clone.get(5) < startDay) {
            clone.add(2, -1);
        }
        clone.set(5, Math.min(startDay, clone.getActualMaximum(5)));
        clone.set(11, 0);
        clone.set(12, 0);
        clone.set(13, 0);
        clone.set(14, 0);
        return clone;
    }

    public static int getDaysRemaining(Calendar calendar, int startDay) {
        return getCycleLength(calendar, startDay) - getDaysElapsedInCycle(calendar, startDay);
    }
}

package ch.dorlevan.nxdroid.wall.scheduling;

import java.util.Calendar;
import java.util.Date;

/**
 * Week boundaries in the default time zone.
 */
public final class WeekUtils {

    private WeekUtils() {
    }

    /**
     * Midnight at the start of the week holding date, with the week starting on the default
     * locale's first day of the week.
     */
    public static Date startOfWeek(Date date) {
        return getWeekStart(date, Calendar.getInstance().getFirstDayOfWeek());
    }

    /**
     * Midnight at the start of the week holding date, for a week that starts on firstDayOfWeek
     * (Calendar.SUNDAY to Calendar.SATURDAY). A date on that day gives its own midnight.
     */
    public static Date getWeekStart(Date date, int firstDayOfWeek) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Days since the first day of the week, 0 to 6.
        int daysBack = (calendar.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7;
        calendar.add(Calendar.DAY_OF_MONTH, -daysBack);
        return calendar.getTime();
    }

    /**
     * The last millisecond of the week that holds weekStart, for a week that starts on
     * firstDayOfWeek.
     */
    public static Date getWeekEnd(Date weekStart, int firstDayOfWeek) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getWeekStart(weekStart, firstDayOfWeek));
        calendar.add(Calendar.DAY_OF_MONTH, 7);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }
}

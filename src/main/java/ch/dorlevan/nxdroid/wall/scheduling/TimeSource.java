/*
 * Clock abstraction giving millis and a Calendar, letting CalendarClock serve mock time.
 */
package ch.dorlevan.nxdroid.wall.scheduling;

import java.util.Calendar;

public interface TimeSource {
    long currentTimeMillis();

    Calendar getCalendar();
}

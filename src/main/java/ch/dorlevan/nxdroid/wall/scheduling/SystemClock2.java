/*
 * Serves TimeSource from the system wall clock, with a Calendar in the default time zone and
 * locale.
 */
package ch.dorlevan.nxdroid.wall.scheduling;

import java.util.Calendar;

public final class SystemClock2 implements TimeSource {
  @Override
  public final long currentTimeMillis() {
    return System.currentTimeMillis();
  }

  @Override
  public final Calendar getCalendar() {
    return Calendar.getInstance();
  }
}

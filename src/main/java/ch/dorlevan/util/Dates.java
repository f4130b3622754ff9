/*
 * Time helpers over epoch milliseconds, some of which take the milliseconds as decimal strings.
 * Formatting goes through two shared GMT SimpleDateFormat instances. Each use locks the formatter
 * because SimpleDateFormat keeps internal state during formatting.
 */
package ch.dorlevan.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class Dates {
  private static final SimpleDateFormat secondFormat = DateFormats.createFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
  private static final SimpleDateFormat millisFormat = DateFormats.createFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

  public static long millisUntilNextSecond(long millis) {
    // Remainder to the next whole second: for 12345, 12345 - 12000 = 345, which gives 655; an
    // exact second gives 1000, not 0.
    return 1000 - (millis - 1000 * (millis / 1000));
  }

  public static long secondsBetween(long afterMillis, String beforeMillis) {
    // Both sides are truncated to whole seconds before subtracting, so 1999 ms after 1001 ms
    // counts as 1 - 1 = 0 seconds.
    return afterMillis / 1000 - Long.parseLong(beforeMillis) / 1000;
  }

  public static long secondsSince(String beforeMillis) {
    return secondsBetween(System.currentTimeMillis(), beforeMillis);
  }

  public static String formatTimestamp(String millis, Integer offsetSeconds) {
    // A null timestamp or offset yields an empty string instead of an exception.
    if (millis != null && offsetSeconds != null) {
      return formatTimestamp(millis, offsetSeconds.longValue());
    } else {
      return "";
    }
  }

  /**
   * epochMillis is parsed as epoch milliseconds. The offset is added as seconds and the result printed
   * in GMT.
   */
  public static String formatTimestamp(String epochMillis, Long offsetSeconds) {
    if (epochMillis != null && offsetSeconds != null) {
      // The offset shifts the instant before it is printed in GMT, so an offset of 3600 moves the
      // printed clock one hour ahead of GMT.
      long millis = Long.parseLong(epochMillis) + offsetSeconds * 1000;
      synchronized (secondFormat) {
        return secondFormat.format(new Date(millis));
      }
    } else {
      return "";
    }
  }

  public static TimeZone timeZoneOf(Integer offsetSeconds) {
    TimeZone result;
    if (offsetSeconds == null) {
      result = TimeZone.getDefault();
    } else {
      String[] timeZoneIds = TimeZone.getAvailableIDs(offsetSeconds);
      // The first ID in the returned list is used; with no match the default zone is returned.
      if (timeZoneIds.length > 0) {
        return TimeZone.getTimeZone(timeZoneIds[0]);
      } else {
        return TimeZone.getDefault();
      }
    }
    return result;
  }

  public static String formatMillis(long millis) {
    synchronized (millisFormat) {
      return millisFormat.format(new Date(millis));
    }
  }
}

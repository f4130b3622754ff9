/*
 * Builds SimpleDateFormat or ThreadSafeDateFormat instances for a given pattern and locale, both
 * fixed to GMT rather than the device time zone.
 */
package ch.dorlevan.util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class DateFormats
{
  public static SimpleDateFormat createFormat(String aFormatDefinition, Locale aFallbackLocale)
  {
    SimpleDateFormat result = new SimpleDateFormat(aFormatDefinition, aFallbackLocale);
    // TimeZone.getTimeZone matches the lower-case "gmt" ID, and it falls back to GMT for unknown
    // IDs anyway.
    result.setTimeZone(TimeZone.getTimeZone("gmt"));
    return result;
  }
  
  public static ThreadSafeDateFormat createGmtFormatter(String aFormatDefinition, Locale aFallbackLocale)
  {
    ThreadSafeDateFormat result = new ThreadSafeDateFormat(aFormatDefinition, aFallbackLocale);
    result.setTimeZone(TimeZone.getTimeZone("gmt"));
    return result;
  }
}

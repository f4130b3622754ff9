/*
 * Reports data usage: a daily byte total, recent signal seconds, and per-app usage and byte totals
 * between two dates.
 */
package ch.dorlevan.nxdroid.wall.connector;

import ch.dorlevan.nxdroid.wall.model.AppUsage;
import ch.dorlevan.nxdroid.wall.model.SignalStats;

import java.util.Date;
import java.util.List;

public interface TrafficSource {
  long getTodayTraffic();

  SignalStats getRecentStats(Long seconds);

  AppUsage getTopApp(Date date, Date date2);

  AppUsage getAppByPackage(Date date, Date date2, String packageName);

  List<AppUsage> getAppTraffics(Date date, Date date2);

  long getTotalTraffic(Date date, Date date2);
}

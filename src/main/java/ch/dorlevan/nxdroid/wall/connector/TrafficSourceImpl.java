/*
 * Answers data usage queries from the core's stores. It uses the day traffic DAO for the latest
 * recorded day, the traffic recorder for per-app summaries and totals between dates, and stored
 * device stats for signal seconds. The per-app methods copy TrafficSummary fields into new
 * AppUsage objects, and the byte totals add only the four cellular counters. Only getTodayTraffic
 * and getTotalTraffic check for a missing core, and they return 0 in that case.
 */
package ch.dorlevan.nxdroid.wall.connector;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.model.CoreLinkState;
import ch.dorlevan.nxdroid.core.model.TrafficCounters;
import ch.dorlevan.nxdroid.core.model.TrafficSummary;
import ch.dorlevan.nxdroid.core.persistence.cache.StatsDigester;
import ch.dorlevan.nxdroid.core.persistence.cache.TrafficRecorder;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.DayProcessTraffic;
import ch.dorlevan.nxdroid.core.persistence.entities.DeviceStats;
import ch.dorlevan.nxdroid.wall.model.AppUsage;
import ch.dorlevan.nxdroid.wall.model.SignalStats;
import ch.dorlevan.persistence.Criterion;
import ch.dorlevan.persistence.Query;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class TrafficSourceImpl implements TrafficSource {
  /**
   * The core handle given at construction may be null, and only the two byte-total methods test
   * for that.
   */
  private final NxCore core;

  public TrafficSourceImpl(NxCore core) {
    this.core = core;
  }

  /**
   * Runs the traffic updater through the NxCore singleton, not the injected core. Being static
   * synchronized, concurrent callers of this method run the update one at a time.
   */
  private static synchronized void resetStats() {
    NxCore.getInstance().coreTasks.trafficUpdater.update();
  }

  @Override
  public final long getTodayTraffic() {
    long total;
    if (this.core != null) {
      TrafficRecorder recorder = this.core.persistence.trafficRecorder;
      // The link state is fixed to HOME, and it drives both the roaming filter below and the
      // sumTraffic call.
      int linkState = CoreLinkState.HOME;
      Client client = recorder.core.persistence.clientRegistry.getCurrentClient();
      TrafficCounters counters;
      // With no current client there is nothing to query, so a fresh TrafficCounters is summed
      // instead.
      if (client == null) {
        counters = new TrafficCounters();
      } else {
        Query query = new Query();
        Criterion<DayProcessTraffic> criterion = recorder.core.coreTasks.processTrafficDaos.dayTraffic.newCriteria();
        query.addAndCondition(criterion.equalTo(DayProcessTraffic.INSTALL_ID, client.getInstallId()));
        // Besides matching this install's id, only rows whose UID is -1 are kept.
        query.addAndCondition(criterion.equalTo(DayProcessTraffic.UID, Integer.valueOf(-1)));
        if (linkState != CoreLinkState.ALL) {
          // Rows are filtered to roaming flag 1 for the ROAMING state and to 0 for any other state
          // except ALL, which adds no filter.
          int roaming = linkState == CoreLinkState.ROAMING ? 1 : 0;
          query.addAndCondition(criterion.equalTo(DayProcessTraffic.ROAMING, Integer.valueOf(roaming)));
        }
        // Descending order with a limit of one fetches a single row, the first under the DAO's
        // sort, and the day id handling below treats it as the newest day.
        query.ascending = false;
        query.setLimit(1);
        counters = new TrafficCounters();
        List<DayProcessTraffic> list = recorder.core.coreTasks.processTrafficDaos.dayTraffic.find(query);
        // With no matching row the fresh counters stay. The day summed is the latest recorded one,
        // not necessarily the current date.
        if (!list.isEmpty()) {
          // the newest day id is split into its thousands part and the remainder
          int dayId = list.get(0).getDayId();
          // For example, dayId 5123 gives year 5 and dayOfYear 123.
          int year = dayId / 1000;
          int dayOfYear = dayId - year * 1000;
          // Start and end are the same day, so exactly that one day is summed.
          counters = recorder.sumTraffic(dayOfYear, year, dayOfYear, year, linkState);
        }
      }
      // Total = the four cellular counters; 100 + 2 + 1 + 7 gives 110.
      long sum = counters.bytesDownBackgroundCellular + 0L + counters.bytesDownForegroundCellular + counters.bytesUpBackgroundCellular;
      total = counters.bytesUpForegroundCellular + sum;
    } else {
      // Without a core there is no store to read, so the total is 0.
      total = 0L;
    }
    return total;
  }

  @Override
  public final SignalStats getRecentStats(Long seconds) {
    Calendar instance = Calendar.getInstance();
    // Field 13 is Calendar.SECOND. The seconds argument is unboxed here, so it must be non-null,
    // and intValue truncates values outside int range.
    instance.add(13, -seconds.intValue());
    Date time = instance.getTime();
    Date date = new Date(System.currentTimeMillis());
    NxCore.PersistenceDaos persistence = this.core.persistence;
    LinkedList<DeviceStats> list = StatsDigester.loadDeviceStats(time, date);
    long rxLevSeconds = 0;
    long rscpSeconds = 0;
    long rsrpSeconds = 0;
    for (DeviceStats deviceStats : list) {
      rxLevSeconds = rxLevSeconds + deviceStats.getRxLevSeconds().intValue();
      rscpSeconds = rscpSeconds + deviceStats.getRscpSeconds().intValue();
      rsrpSeconds = rsrpSeconds + deviceStats.getRsrpSeconds().intValue();
    }
    SignalStats signalStats = new SignalStats();
    signalStats.rxLevSeconds = rxLevSeconds;
    signalStats.rscpSeconds = rscpSeconds;
    signalStats.rsrpSeconds = rsrpSeconds;
    return signalStats;
  }

  @Override
  public final AppUsage getTopApp(Date date, Date date2) {
    AppUsage appUsage;
    List list = this.core.persistence.trafficRecorder.loadTrafficBetween(date, date2, CoreLinkState.ALL);
    // This is this app's own uid. Only the first summary carrying it is removed, because the loop
    // stops right after.
    int uid = this.core.context.getApplicationInfo().uid;
    Iterator it = list.iterator();
    while (true) {
      if (!it.hasNext()) {
        break;
      } else if (((TrafficSummary) it.next()).uid == uid) {
        it.remove();
        break;
      }
    }

    // Sorts by foreground seconds in descending order; for example, totals 5, 30 and 12 become 30,
    // 12 and 5, and equal totals compare as 0.
    Collections.sort(list, new Comparator() {
      @Override
      public final int compare(Object obj, Object obj2) {
        TrafficSummary trafficSummary = (TrafficSummary) obj;
        TrafficSummary trafficSummary2 = (TrafficSummary) obj2;
        long total = trafficSummary.secondsForegroundWifi + trafficSummary.secondsForegroundCellular;
        long total2 = trafficSummary2.secondsForegroundWifi + trafficSummary2.secondsForegroundCellular;
        if (total < total2) {
          return 1;
        }
        return total > total2 ? -1 : 0;
      }
    });

    // Walks the sorted list and takes the first summary with positive foreground time. If none
    // qualifies, the result is null.
    if (!list.isEmpty()) {
      Iterator it2 = list.iterator();
      while (true) {
        if (!it2.hasNext()) {
          appUsage = null;
          break;
        }
        TrafficSummary trafficSummary = (TrafficSummary) it2.next();
        if (trafficSummary.secondsForegroundCellular + trafficSummary.secondsForegroundWifi > 0) {
          appUsage = new AppUsage();
          appUsage.uid = trafficSummary.uid;
          appUsage.appName = trafficSummary.appName;
          appUsage.secondsForegroundCellular = trafficSummary.secondsForegroundCellular;
          appUsage.bytesDownBackgroundCellular = trafficSummary.bytesDownBackgroundCellular;
          appUsage.bytesUpBackgroundCellular = trafficSummary.bytesUpBackgroundCellular;
          appUsage.bytesDownForegroundCellular = trafficSummary.bytesDownForegroundCellular;
          appUsage.bytesUpForegroundCellular = trafficSummary.bytesUpForegroundCellular;
          appUsage.secondsForegroundWifi = trafficSummary.secondsForegroundWifi;
          appUsage.bytesDownBackgroundWifi = trafficSummary.bytesDownBackgroundWifi;
          appUsage.bytesUpBackgroundWifi = trafficSummary.bytesUpBackgroundWifi;
          appUsage.bytesDownForegroundWifi = trafficSummary.bytesDownForegroundWifi;
          appUsage.bytesUpForegroundWifi = trafficSummary.bytesUpForegroundWifi;
          break;
        }
      }
    } else {
      appUsage = null;
    }
    return appUsage;
  }

  @Override
  public final AppUsage getAppByPackage(Date date, Date date2, String packageName) {
    AppUsage appUsage = null;
    resetStats();
    List list = this.core.persistence.trafficRecorder.loadTrafficBetween(date, date2, CoreLinkState.HOME);
    if (list != null && list.size() > 0) {
      Iterator it = list.iterator();
      while (true) {
        if (!it.hasNext()) {
          break;
        }
        TrafficSummary trafficSummary = (TrafficSummary) it.next();
        // Summaries without a package name never match, and a null argument matches nothing
        // because equals(null) is false.
        if (trafficSummary.packageName != null && trafficSummary.packageName.equals(packageName)) {
          appUsage = new AppUsage();
          appUsage.uid = trafficSummary.uid;
          appUsage.appName = trafficSummary.appName;
          appUsage.secondsForegroundCellular = trafficSummary.secondsForegroundCellular;
          appUsage.secondsForegroundWifi = trafficSummary.secondsForegroundWifi;
          appUsage.bytesDownBackgroundCellular = trafficSummary.bytesDownBackgroundCellular;
          appUsage.bytesUpBackgroundCellular = trafficSummary.bytesUpBackgroundCellular;
          appUsage.bytesDownForegroundCellular = trafficSummary.bytesDownForegroundCellular;
          appUsage.bytesUpForegroundCellular = trafficSummary.bytesUpForegroundCellular;
          appUsage.bytesDownBackgroundWifi = trafficSummary.bytesDownBackgroundWifi;
          appUsage.bytesUpBackgroundWifi = trafficSummary.bytesUpBackgroundWifi;
          appUsage.bytesDownForegroundWifi = trafficSummary.bytesDownForegroundWifi;
          appUsage.bytesUpForegroundWifi = trafficSummary.bytesUpForegroundWifi;
          break;
        }
      }
    }
    return appUsage;
  }

  @Override
  public final List<AppUsage> getAppTraffics(Date date, Date date2) {
    // Returned as is when nothing is loaded, so callers get an empty list rather than null.
    LinkedList linkedList = new LinkedList();
    List list = this.core.persistence.trafficRecorder.loadTrafficBetween(date, date2, CoreLinkState.HOME);
    if (list != null && list.size() > 0) {
      Iterator it = list.iterator();
      while (true) {
        if (!it.hasNext()) {
          break;
        }
        TrafficSummary trafficSummary = (TrafficSummary) it.next();
        AppUsage appUsage = new AppUsage();
        appUsage.uid = trafficSummary.uid;
        appUsage.appName = trafficSummary.appName;
        appUsage.secondsForegroundCellular = trafficSummary.secondsForegroundCellular;
        appUsage.secondsForegroundWifi = trafficSummary.secondsForegroundWifi;
        appUsage.bytesDownBackgroundCellular = trafficSummary.bytesDownBackgroundCellular;
        appUsage.bytesUpBackgroundCellular = trafficSummary.bytesUpBackgroundCellular;
        appUsage.bytesDownForegroundCellular = trafficSummary.bytesDownForegroundCellular;
        appUsage.bytesUpForegroundCellular = trafficSummary.bytesUpForegroundCellular;
        appUsage.bytesDownBackgroundWifi = trafficSummary.bytesDownBackgroundWifi;
        appUsage.bytesUpBackgroundWifi = trafficSummary.bytesUpBackgroundWifi;
        appUsage.bytesDownForegroundWifi = trafficSummary.bytesDownForegroundWifi;
        appUsage.bytesUpForegroundWifi = trafficSummary.bytesUpForegroundWifi;
        linkedList.add(appUsage);
      }
    }
    return linkedList;
  }

  @Override
  public final long getTotalTraffic(Date date, Date date2) {
    long total;
    total = 0;
    if (this.core != null) {
      TrafficCounters counters = this.core.persistence.trafficRecorder.getTotal(date, date2, CoreLinkState.HOME);
      total = counters.bytesUpBackgroundCellular + 0 + counters.bytesDownBackgroundCellular + counters.bytesDownForegroundCellular + counters.bytesUpForegroundCellular;
    }
    return total;
  }
}

package ch.dorlevan.nxdroid.core.persistence.cache;

import android.text.format.DateFormat;
import android.text.format.DateUtils;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.persistence.entities.DeviceStats;
import ch.dorlevan.nxdroid.core.persistence.entities.HourlyDeviceStats;
import ch.dorlevan.nxdroid.core.persistence.entities.SecondsDeviceStats;
import ch.dorlevan.persistence.Criterion;
import ch.dorlevan.persistence.Query;

import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Aggregates device stats in three tiers. Per-second rows roll up into minute rows, and minute
 * rows roll up into hourly rows. Minute and hourly rows are purged by age. Every mutating method
 * synchronizes on this instance.
 */
public final class StatsDigester {

    /**
     * Range is half-open [startDate, endDate), so a row stamped exactly at endDate belongs to the
     * next period. The finder's result is cast to LinkedList, so the finder must return one.
     */
    public static LinkedList<DeviceStats> loadDeviceStats(Date startDate, Date endDate) {
        Query query = new Query();
        Criterion<DeviceStats> criterion = NxCore.getInstance().coreTasks.deviceStatsDaos.deviceStats.newCriteria();
        query.addAndCondition(criterion.greaterOrEqual(DeviceStats.TIMESTAMP, startDate.getTime()));
        query.addAndCondition(criterion.lessThan(DeviceStats.TIMESTAMP, endDate.getTime()));
        return (LinkedList<DeviceStats>) NxCore.getInstance().coreTasks.deviceStatsDaos.deviceStats.find(query);
    }

    /**
     * Merges values into the minute row keyed by the minute start. A null argument keeps the
     * stored value, so repeated calls for the same minute overwrite only the fields they supply.
     */
    private synchronized void upsertMinuteStats(long timestamp,
                                                Integer cpu,
                                                Integer cpuSamples,
                                                Integer batteryLevel,
                                                Integer rxLevSeconds,
                                                Integer rscpSeconds,
                                                Integer rsrpSeconds,
                                                Integer noServiceSeconds) {

        // create time key rounded to minute start
        timestamp /= DateUtils.MINUTE_IN_MILLIS;
        // Integer division truncates, e.g. 125,000 ms becomes 120,000 ms.
        timestamp *= DateUtils.MINUTE_IN_MILLIS;

        // load or create entity
        DeviceStats result = NxCore.getInstance().coreTasks.deviceStatsDaos.deviceStats.findById(timestamp);
        if (result == null) {
            result = NxCore.getInstance().coreTasks.deviceStatsDaos.deviceStats.createEntity();
        }

        // clear signal strength fields
        if (rxLevSeconds != null || rscpSeconds != null || rsrpSeconds != null) {
            result.setRxLevSeconds(null);
            result.setRscpSeconds(null);
            result.setRsrpSeconds(null);
        }

        // set values
        result.setTimestamp(timestamp);
        result.setCpu(cpu == null ? result.getCpu() : cpu);
        result.setCPUSamples(cpuSamples == null ? result.getCpuSamples() : cpuSamples);
        result.setBatteryLevel(batteryLevel == null ? result.getBatteryLevel() : batteryLevel);
        result.setRxLevSeconds(rxLevSeconds == null ? result.getRxLevSeconds() : rxLevSeconds);
        result.setRscpSeconds(rscpSeconds == null ? result.getRscpSeconds() : rscpSeconds);
        result.setRsrpSeconds(rsrpSeconds == null ? result.getRsrpSeconds() : rsrpSeconds);
        result.setNoServiceSeconds(noServiceSeconds == null ? result.getNoServiceSeconds() : noServiceSeconds);

        // cache
        NxCore.getInstance().coreTasks.deviceStatsDaos.deviceStats.cache(result);
    }

    /**
     * Deletes hourly rows older than 93 days and rows dated after now. The conditions are OR-ed,
     * so either one alone removes a row.
     */
    private synchronized void purgeHours(long now) {
        Query query = new Query();
        Criterion<HourlyDeviceStats> criterion = NxCore.getInstance().coreTasks.deviceStatsDaos.hourlyDeviceStats.newCriteria();
        // 93 days is 8,035,200,000 ms. The arithmetic stays in long because the DateUtils
        // constants are long.
        query.addOrCondition(criterion.lessThan(HourlyDeviceStats.TIMESTAMP, now - (93 * DateUtils.DAY_IN_MILLIS)));
        query.addOrCondition(criterion.greaterThan(HourlyDeviceStats.TIMESTAMP, now));
        NxCore.getInstance().coreTasks.deviceStatsDaos.hourlyDeviceStats.delete(query);
        new StringBuilder("Purge Hours:   ").append(query.toSql());
    }

    /**
     * Same merge rule as the minute upsert, applied to the row keyed by the hour start, e.g.
     * 10:37:12 becomes 10:00:00.
     */
    private synchronized void upsertHourlyStats(long timestamp,
                                                Integer cpu,
                                                Integer cpuSamples,
                                                Integer batteryLevel,
                                                Integer rxLevSeconds,
                                                Integer rscpSeconds,
                                                Integer rsrpSeconds,
                                                Integer noServiceSeconds) {

        // create time key rounded to hour start
        timestamp /= DateUtils.HOUR_IN_MILLIS;
        timestamp *= DateUtils.HOUR_IN_MILLIS;

        // load or create entity
        HourlyDeviceStats result = NxCore.getInstance().coreTasks.deviceStatsDaos.hourlyDeviceStats.findById(timestamp);
        if (result == null) {
            result = NxCore.getInstance().coreTasks.deviceStatsDaos.hourlyDeviceStats.createEntity();
        }

        // clear signal strength fields
        if (rxLevSeconds != null || rscpSeconds != null || rsrpSeconds != null) {
            result.setRxLevSeconds(null);
            result.setRscpSeconds(null);
            result.setRsrpSeconds(null);
        }

        // set values
        result.setTimestamp(timestamp);
        result.setRxLevSeconds(rxLevSeconds == null ? result.getRxLevSeconds() : rxLevSeconds);
        result.setRscpSeconds(rscpSeconds == null ? result.getRscpSeconds() : rscpSeconds);
        result.setRsrpSeconds(rsrpSeconds == null ? result.getRsrpSeconds() : rsrpSeconds);
        result.setNoServiceSeconds(noServiceSeconds == null ? result.getNoServiceSeconds() : noServiceSeconds);
        result.setCpu(cpu == null ? result.getCpu() : cpu);
        result.setCpuSamples(cpuSamples == null ? result.getCpu() : cpuSamples);
        result.setBatteryLevel(batteryLevel == null ? result.getBatteryLevel() : batteryLevel);

        // cache
        NxCore.getInstance().coreTasks.deviceStatsDaos.hourlyDeviceStats.cache(result);
    }

    /**
     * Minute rows are kept for 3 days (259,200,000 ms). Rows dated after now are dropped too.
     */
    private synchronized void purgeMinutes(long now) {
        Query query = new Query();
        Criterion<DeviceStats> criterion = NxCore.getInstance().coreTasks.deviceStatsDaos.deviceStats.newCriteria();
        query.addOrCondition(criterion.lessThan(DeviceStats.TIMESTAMP, now - (3 * DateUtils.DAY_IN_MILLIS)));
        query.addOrCondition(criterion.greaterThan(DeviceStats.TIMESTAMP, now));
        NxCore.getInstance().coreTasks.deviceStatsDaos.deviceStats.delete(query);
        new StringBuilder("Purge Minutes: ").append(query.toSql());
    }

    /**
     * Deletes exactly the [firstDate, lastDate) range that was rolled up, so second rows outside
     * that minute survive.
     */
    private synchronized void purgeSeconds(Date firstDate, Date lastDate) {
        Query query = new Query();
        Criterion<SecondsDeviceStats> criterion = NxCore.getInstance().coreTasks.deviceStatsDaos.secondsDeviceStats.newCriteria();
        query.addAndCondition(criterion.greaterOrEqual(SecondsDeviceStats.TIMESTAMP, firstDate.getTime()));
        query.addAndCondition(criterion.lessThan(SecondsDeviceStats.TIMESTAMP, lastDate.getTime()));
        NxCore.getInstance().coreTasks.deviceStatsDaos.secondsDeviceStats.delete(query);
        new StringBuilder("Purge Seconds: ").append(query.toSql());
    }

    /**
     * Totals passed from a digest to an upsert. The fields are never null, so an upsert from a
     * digest overwrites every field of the target row.
     */
    private final class Digest {
        Integer cpuSamples = 0;
        Integer cpuTotal = 0;
        Integer batteryLevel = 0;
        Integer rxLevSeconds = 0;
        Integer rscpSeconds = 0;
        Integer rsrpSeconds = 0;
        Integer noServiceSeconds = 0;
    }

    /**
     * Minute and hourly purges are independent; each uses its own retention window relative to
     * now.
     */
    public final synchronized void purgeExpired(long now) {
        purgeMinutes(now);
        purgeHours(now);
    }

    /**
     * Records one sample at second resolution. A non-null signal argument acts only as a flag: its
     * sample column receives `seconds`, not the argument's value. CPU stores its value and uses
     * `seconds` as its sample count.
     */
    @SuppressWarnings("boxing")
    public final synchronized void upsertSecondsStats(long timest,
                                              long seconds,
                                              Integer cpu,
                                              Integer batteryLevel,
                                              Integer rxLevSeconds,
                                              Integer rscpSeconds,
                                              Integer rsrpSeconds,
                                              Integer noServiceSeconds) {

        // create time key rounded to second start
        long timestamp = timest;
        timestamp /= DateUtils.SECOND_IN_MILLIS;
        // e.g. 1,234,567 ms becomes 1,234,000 ms.
        timestamp *= DateUtils.SECOND_IN_MILLIS;

        // load or create entity
        SecondsDeviceStats result = NxCore.getInstance().coreTasks.deviceStatsDaos.secondsDeviceStats.findById(timestamp);
        if (result == null) {
            result = NxCore.getInstance().coreTasks.deviceStatsDaos.secondsDeviceStats.createEntity();
        }

        // set values
        result.setTimestamp(timestamp);
        result.setRxLevSamples(rxLevSeconds == null ? result.getRxLevSamples() : Long.valueOf(seconds));
        result.setRscpSamples(rscpSeconds == null ? result.getRscpSamples() : Long.valueOf(seconds));
        result.setRsrpSamples(rsrpSeconds == null ? result.getRsrpSamples() : Long.valueOf(seconds));
        result.setCpu(cpu == null ? result.getCpu() : cpu);
        result.setCpuSamples(cpu == null ? result.getCpuSamples() : Long.valueOf(seconds));
        result.setBatteryLevel(batteryLevel == null ? result.getBatteryLevel() : batteryLevel);
        // A zero noServiceSeconds counts like null and keeps the stored count, so only a nonzero
        // flag marks the interval as without service.
        result.setNoServiceSamples(noServiceSeconds == null || noServiceSeconds == 0 ? result.getNoServiceSamples() : Long.valueOf(seconds));

        // cache
        NxCore.getInstance().coreTasks.deviceStatsDaos.secondsDeviceStats.cache(result);
    }

    /**
     * Rolls second rows in [minuteStart, minuteEnd) into the minute row at minuteStart. Nothing is
     * written or deleted when no second rows exist.
     */
    public final synchronized void rollUpMinutes(Date minuteStart, Date minuteEnd) {
        Query query = new Query();

        // load from persistent storage
        Criterion<SecondsDeviceStats> criterion = NxCore.getInstance().coreTasks.deviceStatsDaos.secondsDeviceStats.newCriteria();
        query.addAndCondition(criterion.greaterOrEqual(SecondsDeviceStats.TIMESTAMP, minuteStart.getTime()));
        query.addAndCondition(criterion.lessThan(SecondsDeviceStats.TIMESTAMP, minuteEnd.getTime()));
        LinkedList<SecondsDeviceStats> secondStats = (LinkedList<SecondsDeviceStats>) NxCore.getInstance().coreTasks.deviceStatsDaos.secondsDeviceStats.find(query);

        // calculate minute digest
        Digest digest = createSecondsDigest(minuteStart, minuteEnd, secondStats);
        // Second rows are deleted only after the minute row is cached, so an exception in the
        // upsert leaves them for a later roll-up.
        if (digest != null) {
            upsertMinuteStats(minuteStart.getTime(),
                               digest.cpuTotal,
                               digest.cpuSamples,
                               digest.batteryLevel,
                               digest.rxLevSeconds,
                               digest.rscpSeconds,
                               digest.rsrpSeconds,
                               digest.noServiceSeconds);

            // purge used seconds stats
            purgeSeconds(minuteStart, minuteEnd);
        }
    }

    /**
     * Returns null for an empty list. Counts are summed; battery is the last non-null level in
     * list order. CPU samples are counted only from rows whose CPU value is set.
     */
    private Digest createSecondsDigest(Date minuteStart, Date minuteEnd, LinkedList<SecondsDeviceStats> values) {
        if (values.size() == 0) {
            return null;
        } else {
            int cpuSamples = 0;
            int cpuTotal = 0;
            int batteryLevel = 0;
            int rxlevSeconds = 0;
            int rscpSeconds = 0;
            int rsrpSeconds = 0;
            int noServiceSeconds = 0;

            for (SecondsDeviceStats stats : values) {
                if (stats.getCpu() != null) {
                    // Unboxing requires cpu samples to be present wherever cpu is;
                    // upsertSecondsStats writes both together.
                    cpuSamples += stats.getCpuSamples();
                    cpuTotal += stats.getCpu();
                }
                if (stats.getBatteryLevel() != null) {
                    batteryLevel = stats.getBatteryLevel();
                }
                if (stats.getRxLevSamples() != null) {
                    rxlevSeconds += stats.getRxLevSamples();
                }
                if (stats.getRscpSamples() != null) {
                    rscpSeconds += stats.getRscpSamples();
                }
                if (stats.getRsrpSamples() != null) {
                    rsrpSeconds += stats.getRsrpSamples();
                }
                // The no-service count is long-valued, since it is set from `seconds`, hence the
                // narrowing cast.
                noServiceSeconds = (int) (stats.getNoServiceSamples() != null ? noServiceSeconds + stats.getNoServiceSamples() : noServiceSeconds);
            }

            // assemble digest
            Digest digest = new Digest();
            digest.batteryLevel = batteryLevel;
            digest.cpuTotal = cpuTotal;
            digest.cpuSamples = cpuSamples;
            digest.rxLevSeconds = rxlevSeconds;
            digest.rscpSeconds = rscpSeconds;
            digest.rsrpSeconds = rsrpSeconds;
            digest.noServiceSeconds = noServiceSeconds;

            String.format(Locale.US, "Minute digest [%d] from: %s -> %s, Total: %d",
                    values.size(),
                    DateFormat.format("HH:mm:ss", minuteStart), DateFormat.format("HH:mm:ss", minuteEnd),
                    rxlevSeconds + rscpSeconds + rsrpSeconds + noServiceSeconds);

            return digest;
        }
    }

    /**
     * Minute rows are read but not deleted here; they expire through purgeMinutes after 3 days.
     */
    public final synchronized void rollUpHours(Date hourStart, Date hourEnd) {
        // load from persistent storage
        LinkedList<DeviceStats> minuteStats = loadDeviceStats(hourStart, hourEnd);

        // assemble digest of collected samples from minute stats
        Digest digest = createMinuteDigest(hourStart, hourEnd, minuteStats);
        if (digest != null) {
            upsertHourlyStats(hourStart.getTime(),
                              digest.cpuTotal,
                              digest.cpuSamples,
                              digest.batteryLevel,
                              digest.rxLevSeconds,
                              digest.rscpSeconds,
                              digest.rsrpSeconds,
                              digest.noServiceSeconds);
        }
    }

    /**
     * Returns null for an empty list. CPU total and CPU samples are summed independently, and
     * battery tracks the last, minimum and maximum levels.
     */
    private Digest createMinuteDigest(Date hourStart, Date hourEnd, LinkedList<DeviceStats> values) {
        if (values.size() == 0) {
            return null;
        } else {
            int cpuSamples = 0;
            int cpuTotal = 0;
            int batteryLevel = 0;
            int rxlevSeconds = 0;
            int rscpSeconds = 0;
            int rsrpSeconds = 0;
            int noServiceSeconds = 0;
            int minBatteryLevel = Integer.MAX_VALUE;
            int maxBatteryLevel = Integer.MIN_VALUE;

            for (DeviceStats stats : values) {
                if (stats.getCpu() != null) {
                    cpuTotal += stats.getCpu();
                }
                if (stats.getCpuSamples() != null) {
                    cpuSamples += stats.getCpuSamples();
                }
                if (stats.getBatteryLevel() != null) {
                    batteryLevel = stats.getBatteryLevel();
                    minBatteryLevel = Math.min(batteryLevel, minBatteryLevel);
                    maxBatteryLevel = Math.max(batteryLevel, maxBatteryLevel);
                }
                if (stats.getRxLevSeconds() != null) {
                    rxlevSeconds += stats.getRxLevSeconds();
                }
                if (stats.getRscpSeconds() != null) {
                    rscpSeconds += stats.getRscpSeconds();
                }
                if (stats.getRsrpSeconds() != null) {
                    rsrpSeconds += stats.getRsrpSeconds();
                }
                if (stats.getNoServiceSeconds() != null) {
                    noServiceSeconds += stats.getNoServiceSeconds();
                }
            }

            // above 50% report the hour's maximum battery level, below 50% its minimum
            int result = batteryLevel > 50 && maxBatteryLevel != Integer.MIN_VALUE ? maxBatteryLevel : batteryLevel;
            // Levels 80, 60, 70 give 80 (last is 70 > 50, so the maximum is used). Levels 40, 30,
            // 45 give 30. A last level of exactly 50 is kept. With no battery level at all, the
            // result is 0.
            result = result < 50 && minBatteryLevel != Integer.MAX_VALUE ? minBatteryLevel : result;

            // assemble digest
            Digest digest = new Digest();
            digest.batteryLevel = result;
            digest.cpuTotal = cpuTotal;
            digest.cpuSamples = cpuSamples;
            digest.rxLevSeconds = rxlevSeconds;
            digest.rscpSeconds = rscpSeconds;
            digest.rsrpSeconds = rsrpSeconds;
            digest.noServiceSeconds = noServiceSeconds;

            String.format(Locale.US, "Hour digest [%d] from: %s -> %s, Total: %d",
                    values.size(),
                    DateFormat.format("HH:mm:ss", hourStart), DateFormat.format("HH:mm:ss", hourEnd),
                    rxlevSeconds + rscpSeconds + rsrpSeconds + noServiceSeconds);

            return digest;
        }
    }
}

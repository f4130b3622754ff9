/*
 * Stores per-day, per-app traffic rows and reads them back, either as a per-app list or as totals.
 * saveTraffic merges a TrafficSummary into the row keyed by install id, day id, uid and roaming
 * flag. It then calls itself once with uid -1 to build an aggregate row, and it also overwrites
 * one kernel-traffic row per uid. loadDailyTraffic reads every row except the uid -1 rows and
 * groups them by uid. sumTraffic reads only the uid -1 rows, so totals come from the aggregates
 * that saveTraffic builds. The Date-based entry points turn both dates into day of year and year
 * through the shared calendar, which they reset on each call.
 */
package ch.dorlevan.nxdroid.core.persistence.cache;

import android.graphics.drawable.Drawable;

import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.model.CoreLinkState;
import ch.dorlevan.nxdroid.core.model.TrafficCounters;
import ch.dorlevan.nxdroid.core.model.TrafficSummary;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.DayProcessTraffic;
import ch.dorlevan.nxdroid.core.persistence.entities.KernelProcessTraffic;
import ch.dorlevan.nxdroid.core.util.PackageHelper;
import ch.dorlevan.persistence.Criterion;
import ch.dorlevan.persistence.Query;
import ch.dorlevan.util.DateFormats;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

public final class TrafficRecorder {
	/**
	 * Scratch calendar used by getTotal and loadTrafficBetween. Each call sets it to start and
	 * then to end, so its state means nothing outside a call.
	 */
	public GregorianCalendar calendar;

	public NxCore core;

	/**
	 * Icons looked up by uid in loadDailyTraffic. A uid with no entry leaves the summary's icon
	 * null.
	 */
	private HashMap<Integer, Drawable> iconCache;
	
	/**
	 * Day/month/year pattern with US locale.
	 */
	public SimpleDateFormat dateFormat;
	
	public TrafficRecorder(final NxCore core1) {
		calendar = new GregorianCalendar();
		iconCache = new HashMap<Integer, Drawable>();
		dateFormat = DateFormats.createFormat("dd/MM/yyyy", Locale.US);
		core = core1;
	}
	
	/**
	 * Turns both dates into a day of year and a year, then sums the aggregate rows. For example, 5
	 * January 2010 gives day 5 and year 2010, which becomes day id 2010005 in sumTraffic. The end
	 * day is inclusive.
	 */
	public final TrafficCounters getTotal(final Date start, final Date end, final int mode) {
		this.calendar.setTime(start);
		final int startDay = this.calendar.get(GregorianCalendar.DAY_OF_YEAR);
		final int startYear = this.calendar.get(GregorianCalendar.YEAR);

		this.calendar.setTime(end);
		final int endDay = this.calendar.get(GregorianCalendar.DAY_OF_YEAR);
		final int endYear = this.calendar.get(GregorianCalendar.YEAR);

		return sumTraffic(startDay, startYear, endDay, endYear, mode);
	}
	
	/**
	 * @param startDay
	 *            [1-365] or [1-366] depending on the year
	 * @param startYear
	 *            ie. 2009
	 * @param endDay
	 *            [1-365] or [1-366] depending on the year
	 * @param endYear
	 *            ie. 2010
	 * @param mode
	 *            CoreLinkState.UNKNOWN: all traffic;
	 *            CoreLinkState.ROAMING: traffic while roaming;
	 *            any other value: traffic while not roaming.
	 * @return the traffic between these two days, summed up per application
	 *         and sorted by downloaded bytes, largest first
	 */
	public final LinkedList<TrafficSummary> loadDailyTraffic(final int startDay, final int startYear, final int endDay, final int endYear, final int mode) {
		// Each app's summary is added here once, in the order its first row appears. The list is
		// then sorted in place before it is returned.
		final LinkedList<TrafficSummary> summaries = new LinkedList<TrafficSummary>();

		// With no current client, the query is skipped and the empty list is returned.
		final Client client = core.persistence.clientRegistry.getCurrentClient();
		if (null != client) {
			final Query query = new Query();
			final Criterion<DayProcessTraffic> criterion = core.coreTasks.processTrafficDaos.dayTraffic.newCriteria();
			query.addAndCondition(criterion.equalTo(DayProcessTraffic.INSTALL_ID, client.getInstallId()));
			// Day ids are year * 1000 + day of year, so ranges still compare correctly across a
			// year boundary. For example, 31 December 2009 is 2009365, which is less than 1
			// January 2010 at 2010001.
			query.addAndCondition(criterion.greaterOrEqual(DayProcessTraffic.DAY_ID, startYear * 1000 + startDay));
			query.addAndCondition(criterion.lessOrEqual(DayProcessTraffic.DAY_ID, endYear * 1000 + endDay));
			// Leaves out the uid -1 aggregate rows that saveTraffic writes, so the all-apps total
			// never shows up as an app of its own.
			query.addAndCondition(criterion.notEqualTo(DayProcessTraffic.UID, -1));
			// For UNKNOWN, roaming is not filtered. The roaming and non-roaming rows of one app
			// then both fall into the same summary.
			if (mode != CoreLinkState.UNKNOWN) {
				final boolean roaming = mode == CoreLinkState.ROAMING;
				query.addAndCondition(criterion.equalTo(DayProcessTraffic.ROAMING, roaming ? 1 : 0));
			}

			// Holds the same TrafficSummary objects as the list, keyed by uid as text. addTraffic
			// on a found entry therefore also updates the list element.
			final HashMap<String, TrafficSummary> summariesByPackage = new HashMap<String, TrafficSummary>();

			for (final DayProcessTraffic day : core.coreTasks.processTrafficDaos.dayTraffic.find(query)) {
				// Relabels the loaded row before the lookup, so uid 0 and uid 1000 rows merge into
				// one summary.
				if (day.getUid() == 0) {
					// count uid 0 traffic under uid 1000
					day.setUid(1000);
				}
				// The lookup uses the row's uid, but the put key is built from summary.uid. These
				// must be the same value for later rows of the uid to find this summary.
				TrafficSummary summary = summariesByPackage.get(day.getUid().toString());
				if (null == summary) {
					summary = new TrafficSummary(day);
					summariesByPackage.put(Integer.toString(summary.uid), summary);
					summaries.add(summary);
				} else {
					summary.addTraffic(day);
				}
				// set icon
				summary.icon = iconCache.get(summary.uid);
			}

			// Sorts by total download over wifi, 2G, 3G, 4G and unknown, largest first. For
			// example, totals of 500 and 200 give -1, so 500 comes first. Comparing instead of
			// subtracting keeps a large long difference from overflowing an int.
			Collections.sort(summaries, new Comparator<TrafficSummary>() {
				@Override
				public final int compare(final TrafficSummary summary1, final TrafficSummary summary2) {
					final long total1 = summary1.wifiDown + summary1.threeGDown + summary1.twoGDown + summary1.fourGDown + summary1.unknownDown;
					final long total2 = summary2.wifiDown + summary2.threeGDown + summary2.twoGDown + summary2.fourGDown + summary2.unknownDown;

					if (total1 > total2) {
						return -1;
					} else if (total1 < total2) {
						return 1;
					} else {
						return 0;
					}

				}
			});
		}

		return summaries;
	}
	
	/**
	 * The row's day id is year * 1000 + dayOfYear, the form loadDailyTraffic and sumTraffic
	 * query, e.g. 2010 and 5 give 2010005.
	 */
	public final void saveTraffic(final int dayOfYear, final int year, final TrafficSummary summary, final boolean roaming) {
		// The lookup-then-write merge below runs while holding this DAO holder. Other code that
		// locks the same object cannot interleave with it.
		synchronized (core.coreTasks.processTrafficDaos) {
			// Saves only summaries that carry something: any non-zero up or down total, RAM or CPU
			// sample, or disk space, a set first-installation flag, or a non-null version name.
			// All-zero summaries write nothing, not even the aggregate row.
			if (0 != summary.computeTotalDown() || 0 != (summary.wifiUp + summary.threeGUp + summary.twoGUp + summary.fourGUp + summary.unknownUp) || 0 != (summary.computeTotalDown()) || 0 != summary.ramUsageSampleCount || 0 != summary.ramUsageSampleSum || 0 != summary.cpuUsageSampleCount || 0 != summary.cpuUsageSampleSum || 0 != summary.diskSpace || true == summary.firstInstallationNotified || null != summary.versionName) {
				final Client client = core.persistence.clientRegistry.getCurrentClient();
				if (null != client) {
					// For example, day 5 of 2010 gives 2010005, the same form that
					// loadDailyTraffic and sumTraffic filter on.
					final int dayId = year * 1000 + dayOfYear;
					final Integer roam = roaming ? 1 : 0;
					// Composite key, one row per install, day, uid and roaming flag. For example,
					// install id "abc", day 2010005, uid 10023, not roaming gives
					// "abc/2010005/10023/0". The aggregate copy uses "abc/2010005/-1/0".
					final String key = client.getInstallId() + "/" + dayId + "/" + summary.uid + "/" + roam;
					// Built first to carry the key for findById. It becomes the stored row only
					// when no row exists yet.
					final DayProcessTraffic traffic = core.coreTasks.processTrafficDaos.dayTraffic.createEntity();
					traffic.setKey(key);
					final DayProcessTraffic persistentTraffic = core.coreTasks.processTrafficDaos.dayTraffic.findById(traffic);
					
					// our own traffic is only saved when configured
					final int myUid = core.context.getApplicationContext().getApplicationInfo().uid;
					
					if (summary.uid != myUid || NxConfig.showNxDroidTraffic) {
						// save data
						if (null == persistentTraffic) {
							traffic.setInstallId(client.getInstallId());
							traffic.setDayId(dayId);
							traffic.setUid(summary.uid);
							traffic.setRoaming(roam);
							traffic.setPackageName(summary.packageName);
							traffic.setWifiUp(summary.wifiUp);
							traffic.setWifiDown(summary.wifiDown);
							traffic.set3gUp(summary.threeGUp);
							traffic.set3gDown(summary.threeGDown);
							traffic.set2gUp(summary.twoGUp);
							traffic.set2gDown(summary.twoGDown);
							traffic.set4gUp(summary.fourGUp);
							traffic.set4gDown(summary.fourGDown);
							traffic.setUnknownUp(summary.unknownUp);
							traffic.setUnknownDown(summary.unknownDown);
							traffic.setBytesDownForegroundCellular(summary.bytesDownForegroundCellular);
							traffic.setBytesUpForegroundCellular(summary.bytesUpForegroundCellular);
							traffic.setBytesDownBackgroundCellular(summary.bytesDownBackgroundCellular);
							traffic.setBytesUpBackgroundCellular(summary.bytesUpBackgroundCellular);
							traffic.setSecondsForegroundCellular(summary.secondsForegroundCellular);
							traffic.setDiskSpace(summary.diskSpace);
							traffic.setRamUsageSampleCount(summary.ramUsageSampleCount);
							traffic.setRamUsageSampleSum(summary.ramUsageSampleSum);
							traffic.setCpuUsageSampleCount(summary.cpuUsageSampleCount);
							traffic.setCpuUsageSampleSum(summary.cpuUsageSampleSum);
							traffic.setVersionName(summary.versionName);
							traffic.setFirstInstallationNotified(summary.firstInstallationNotified);
							traffic.setBytesDownForegroundWifi(summary.bytesDownForegroundWifi);
							traffic.setBytesUpForegroundWifi(summary.bytesUpForegroundWifi);
							traffic.setBytesDownBackgroundWifi(summary.bytesDownBackgroundWifi);
							traffic.setBytesUpBackgroundWifi(summary.bytesUpBackgroundWifi);
							traffic.setSecondsForegroundWifi(summary.secondsForegroundWifi);
							traffic.setCpuUsageMillis(summary.cpuUsageMillis);
							
							core.coreTasks.processTrafficDaos.dayTraffic.cache(traffic);
						} else {
							// For an existing row, counters are added, with a null stored value
							// counted as 0. For example, a stored wifiDown of 1000 plus a summary
							// wifiDown of 250 gives 1250.
							persistentTraffic.setWifiUp((null != persistentTraffic.getWifiUp() ? persistentTraffic.getWifiUp() : 0) + summary.wifiUp);
							persistentTraffic.setWifiDown((null != persistentTraffic.getWifiDown() ? persistentTraffic.getWifiDown() : 0) + summary.wifiDown);
							persistentTraffic.set3gUp((null != persistentTraffic.get3gUp() ? persistentTraffic.get3gUp()
									: 0) + summary.threeGUp);
							persistentTraffic.set3gDown((null != persistentTraffic.get3gDown() ? persistentTraffic.get3gDown()
									: 0) + summary.threeGDown);
							persistentTraffic.set2gUp((null != persistentTraffic.get2gUp() ? persistentTraffic.get2gUp()
									: 0) + summary.twoGUp);
							persistentTraffic.set2gDown((null != persistentTraffic.get2gDown() ? persistentTraffic.get2gDown()
									: 0) + summary.twoGDown);
							persistentTraffic.set4gUp((null != persistentTraffic.get4gUp() ? persistentTraffic.get4gUp()
									: 0) + summary.fourGUp);
							persistentTraffic.set4gDown((null != persistentTraffic.get4gDown() ? persistentTraffic.get4gDown()
									: 0) + summary.fourGDown);
							persistentTraffic.setUnknownUp((null != persistentTraffic.getUnknownUp() ? persistentTraffic.getUnknownUp()
									: 0) + summary.unknownUp);
							persistentTraffic.setUnknownDown((null != persistentTraffic.getUnknownDown() ? persistentTraffic.getUnknownDown()
									: 0) + summary.unknownDown);
							persistentTraffic.setBytesDownForegroundCellular((null != persistentTraffic.getBytesDownForegroundCellular() ? persistentTraffic.getBytesDownForegroundCellular()
									: 0) + summary.bytesDownForegroundCellular);
							persistentTraffic.setBytesUpForegroundCellular((null != persistentTraffic.getBytesUpForegroundCellular() ? persistentTraffic.getBytesUpForegroundCellular()
									: 0) + summary.bytesUpForegroundCellular);
							persistentTraffic.setBytesDownBackgroundCellular((null != persistentTraffic.getBytesDownBackgroundCellular() ? persistentTraffic.getBytesDownBackgroundCellular()
									: 0) + summary.bytesDownBackgroundCellular);
							persistentTraffic.setBytesUpBackgroundCellular((null != persistentTraffic.getBytesUpBackgroundCellular() ? persistentTraffic.getBytesUpBackgroundCellular()
									: 0) + summary.bytesUpBackgroundCellular);
							persistentTraffic.setSecondsForegroundCellular((null != persistentTraffic.getSecondsForegroundCellular() ? persistentTraffic.getSecondsForegroundCellular()
									: 0) + summary.secondsForegroundCellular);
	
							// Disk space is replaced by the latest value, not summed. Version name
							// and the first-installation flag below are replaced the same way.
							persistentTraffic.setDiskSpace(summary.diskSpace);
							persistentTraffic.setRamUsageSampleCount((null != persistentTraffic.getRamUsageSampleCount() ? persistentTraffic.getRamUsageSampleCount()
									: 0) + summary.ramUsageSampleCount);
							persistentTraffic.setRamUsageSampleSum((null != persistentTraffic.getRamUsageSampleSum() ? persistentTraffic.getRamUsageSampleSum()
									: 0) + summary.ramUsageSampleSum);
							persistentTraffic.setCpuUsageSampleCount((null != persistentTraffic.getCpuUsageSampleCount() ? persistentTraffic.getCpuUsageSampleCount()
									: 0) + summary.cpuUsageSampleCount);
							// The CPU sample sum falls back to 0.0 rather than 0, unlike the other
							// counters.
							persistentTraffic.setCpuUsageSampleSum((null != persistentTraffic.getCpuUsageSampleSum() ? persistentTraffic.getCpuUsageSampleSum()
									: 0.0) + summary.cpuUsageSampleSum);
							persistentTraffic.setVersionName(summary.versionName);
							persistentTraffic.setFirstInstallationNotified(summary.firstInstallationNotified);
	
							persistentTraffic.setBytesDownForegroundWifi((null != persistentTraffic.getBytesDownForegroundWifi() ? persistentTraffic.getBytesDownForegroundWifi()
									: 0) + summary.bytesDownForegroundWifi);
							persistentTraffic.setBytesUpForegroundWifi((null != persistentTraffic.getBytesUpForegroundWifi() ? persistentTraffic.getBytesUpForegroundWifi()
									: 0) + summary.bytesUpForegroundWifi);
							persistentTraffic.setBytesDownBackgroundWifi((null != persistentTraffic.getBytesDownBackgroundWifi() ? persistentTraffic.getBytesDownBackgroundWifi()
									: 0) + summary.bytesDownBackgroundWifi);
							persistentTraffic.setBytesUpBackgroundWifi((null != persistentTraffic.getBytesUpBackgroundWifi() ? persistentTraffic.getBytesUpBackgroundWifi()
									: 0) + summary.bytesUpBackgroundWifi);
							persistentTraffic.setSecondsForegroundWifi((null != persistentTraffic.getSecondsForegroundWifi() ? persistentTraffic.getSecondsForegroundWifi()
									: 0) + summary.secondsForegroundWifi);
	
							persistentTraffic.setCpuUsageMillis((null != persistentTraffic.getCpuUsageMillis() ? persistentTraffic.getCpuUsageMillis()
									: 0) + summary.cpuUsageMillis);
							
							core.coreTasks.processTrafficDaos.dayTraffic.cache(persistentTraffic);
							core.coreTasks.processTrafficDaos.dayTraffic.discard(persistentTraffic);
						}
	
						// Save kernel traffic data
						if (null != core.services) {							
							final NxCore.Services services = core.services;
							if (!PackageHelper.isTetheringUid(summary.uid)) {
								final KernelProcessTraffic t = core.coreTasks.processTrafficDaos.kernelTraffic.createEntity();
								// The key has no day or roaming part, so there is one kernel row
								// per install and uid across all days.
								t.setKey(client.getInstallId() + "/" + summary.uid);
								final KernelProcessTraffic persistentKernelTraffic = core.coreTasks.processTrafficDaos.kernelTraffic.findById(t);
								// Reuses the stored row if there is one, otherwise the new entity.
								// The kernel counters are then set, not added, so each save
								// replaces the last values.
								final KernelProcessTraffic kernelTraffic = persistentKernelTraffic != null ? persistentKernelTraffic : t;
		
								kernelTraffic.setUid(summary.uid);
								kernelTraffic.setPackageName(summary.packageName);
		
								kernelTraffic.setKernelBytesDownBackgroundCellular(summary.kernelBytesDownBackgroundCellular);
								kernelTraffic.setKernelBytesDownForegroundCellular(summary.kernelBytesDownForegroundCellular);
								kernelTraffic.setKernelBytesUpBackgroundCellular(summary.kernelBytesUpBackgroundCellular);
								kernelTraffic.setKernelBytesUpForegroundCellular(summary.kernelBytesUpForegroundCellular);
		
								kernelTraffic.setKernelBytesDownBackgroundWifi(summary.kernelBytesDownBackgroundWifi);
								kernelTraffic.setKernelBytesDownForegroundWifi(summary.kernelBytesDownForegroundWifi);
								kernelTraffic.setKernelBytesUpBackgroundWifi(summary.kernelBytesUpBackgroundWifi);
								kernelTraffic.setKernelBytesUpForegroundWifi(summary.kernelBytesUpForegroundWifi);
		
								core.coreTasks.processTrafficDaos.kernelTraffic.cache(kernelTraffic);
								core.coreTasks.processTrafficDaos.kernelTraffic.discard(kernelTraffic);
							}
						}
					}
					// The key-only entity is discarded on every path that reaches here. This
					// includes the path where it was just cached as the new row, and the path
					// where the own-app check skipped saving.
					core.coreTasks.processTrafficDaos.dayTraffic.discard(traffic);
					
					// and additionally save summed up data for all traffic
					if ((summary.uid != myUid || NxConfig.showNxDroidTraffic)
							&& summary.uid != -1) {
						// Works on a copy, so the caller's summary keeps its own uid.
						final TrafficSummary sum = new TrafficSummary(summary);
						sum.uid = -1;
						saveTraffic(dayOfYear, year, sum, roaming);
					}
				}
			}
		}
	}
	
	/**
	 * @param startDay
	 *            [1-365] or [1-366] depending on the year
	 * @param startYear
	 *            ie. 2009
	 * @param endDay
	 *            [1-365] or [1-366] depending on the year
	 * @param endYear
	 *            ie. 2010
	 * @param mode
	 *            CoreLinkState.UNKNOWN: all traffic;
	 *            CoreLinkState.ROAMING: traffic while roaming;
	 *            any other value: traffic while not roaming.
	 * @return the total traffic between these two days, aggregated for all
	 *         applications
	 */
	public final TrafficCounters sumTraffic(final int startDay, final int startYear, final int endDay, final int endYear, final int mode) {
		TrafficCounters summary;
		final Client client = core.persistence.clientRegistry.getCurrentClient();
		// With no current client, the result is a fresh, all-zero TrafficCounters.
		if (null == client) {
			summary = new TrafficCounters();
		} else {
			final Query query = new Query();
			final Criterion<DayProcessTraffic> criterion = core.coreTasks.processTrafficDaos.dayTraffic.newCriteria();
			query.addAndCondition(criterion.equalTo(DayProcessTraffic.INSTALL_ID, client.getInstallId()));
			// Same year * 1000 + day range as loadDailyTraffic, with both ends inclusive.
			query.addAndCondition(criterion.greaterOrEqual(DayProcessTraffic.DAY_ID, startYear * 1000 + startDay));
			query.addAndCondition(criterion.lessOrEqual(DayProcessTraffic.DAY_ID, endYear * 1000 + endDay));
			// Reads only the aggregate rows, so one row per day and roaming flag gives the total
			// without summing every app. Traffic whose save skipped the aggregate, such as this
			// app's own when the config flag is off, is missing from these totals.
			query.addAndCondition(criterion.equalTo(DayProcessTraffic.UID, -1));
			// For UNKNOWN, the roaming and non-roaming aggregate rows of a day are both added in.
			if (mode != CoreLinkState.UNKNOWN) {
				final boolean roaming = mode == CoreLinkState.ROAMING;
				query.addAndCondition(criterion.equalTo(DayProcessTraffic.ROAMING, roaming ? 1 : 0));
			}

			summary = new TrafficCounters();
			// Each null column counts as 0. Sums per technology and per foreground/background
			// split are kept separately and are not added together.
			for (final DayProcessTraffic day : core.coreTasks.processTrafficDaos.dayTraffic.find(query)) {
				final long wifiRx = null != day.getWifiDown() ? day.getWifiDown() : 0;
				final long wifiTx = null != day.getWifiUp() ? day.getWifiUp() : 0;
				final long tg2Rx = null != day.get2gDown() ? day.get2gDown() : 0;
				final long tg2Tx = null != day.get2gUp() ? day.get2gUp() : 0;
				final long tg3Rx = null != day.get3gDown() ? day.get3gDown() : 0;
				final long tg3Tx = null != day.get3gUp() ? day.get3gUp() : 0;
				final long tg4Rx = null != day.get4gDown() ? day.get4gDown() : 0;
				final long tg4Tx = null != day.get4gUp() ? day.get4gUp() : 0;
				final long unknownRx = null != day.getUnknownDown() ? day.getUnknownDown() : 0;
				final long unknownTx = null != day.getUnknownUp() ? day.getUnknownUp() : 0;
				
				final long wifiTxForeground = null != day.getBytesUpForegroundWifi() ? day.getBytesUpForegroundWifi() : 0;
				final long cellularTxForeground = null != day.getBytesUpForegroundCellular() ? day.getBytesUpForegroundCellular() : 0;
				final long wifiTxBackground = null != day.getBytesUpBackgroundWifi() ? day.getBytesUpBackgroundWifi() : 0;
				final long cellularTxBackground = null != day.getBytesUpBackgroundCellular() ? day.getBytesUpBackgroundCellular() : 0;
				
				final long wifiRxForeground = null != day.getBytesDownForegroundWifi() ? day.getBytesDownForegroundWifi() : 0;
				final long cellularRxForeground = null != day.getBytesDownForegroundCellular() ? day.getBytesDownForegroundCellular() : 0;
				final long wifiRxBackground = null != day.getBytesDownBackgroundWifi() ? day.getBytesDownBackgroundWifi() : 0;
				final long cellularRxBackground = null != day.getBytesDownBackgroundCellular() ? day.getBytesDownBackgroundCellular() : 0;
				
				// Several matching rows simply add up. For example, two days with wifiUp 300 and
				// 700 give 1000.
				summary.wifiUp += wifiTx;
				summary.twoGUp += tg2Tx;
				summary.threeGUp += tg3Tx;
				summary.fourGUp += tg4Tx;
				summary.unknownUp += unknownTx;
				summary.wifiDown += wifiRx;
				summary.twoGDown += tg2Rx;
				summary.threeGDown += tg3Rx;
				summary.fourGDown += tg4Rx;
				summary.unknownDown += unknownRx;
				
				summary.bytesUpForegroundWifi += wifiTxForeground;
				summary.bytesUpForegroundCellular += cellularTxForeground;
				summary.bytesUpBackgroundWifi += wifiTxBackground;
				summary.bytesUpBackgroundCellular += cellularTxBackground;
				summary.bytesDownForegroundWifi += wifiRxForeground;
				summary.bytesDownForegroundCellular += cellularRxForeground;
				summary.bytesDownBackgroundWifi += wifiRxBackground;
				summary.bytesDownBackgroundCellular += cellularRxBackground;
			}
		}
		return summary;
	}
	
	/**
	 * @param start
	 *            date from which to display application traffic
	 * @param end
	 *            date until which application traffic is displayed
	 * @param mode
	 *            CoreLinkState.UNKNOWN: all traffic;
	 *            CoreLinkState.ROAMING: traffic while roaming;
	 *            any other value: traffic while not roaming.
	 * @return all network traffic between the given days, summed up and
	 *         aggregated by application
	 */
	public final LinkedList<TrafficSummary> loadTrafficBetween(final Date start, final Date end, final int mode) {
		// Same conversion as getTotal. For example, 31 December 2009 to 2 January 2010 gives day
		// 365 of 2009 to day 2 of 2010, which means day ids 2009365 through 2010002 inclusive.
		this.calendar.setTime(start);
		final int startDay = this.calendar.get(GregorianCalendar.DAY_OF_YEAR);
		final int startYear = this.calendar.get(GregorianCalendar.YEAR);

		this.calendar.setTime(end);
		final int endDay = this.calendar.get(GregorianCalendar.DAY_OF_YEAR);
		final int endYear = this.calendar.get(GregorianCalendar.YEAR);

		// Returns the per-app list, sorted by download, for the converted day range.
		return loadDailyTraffic(startDay, startYear, endDay, endYear, mode);
	}
}

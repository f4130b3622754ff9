/*
 * Turns Android NetworkStats per-uid summaries into running per-app totals. recordTraffic queries
 * cellular and Wi-Fi usage from a remembered bucket end and from the current aligned bucket start,
 * then adds the growth since its previous call into the caller's TrafficSummary map, split by
 * direction, foreground/background, network and generation. The remembered end lives in
 * lastBucketEnd and is written per user to shared preferences by commitTraffic, while
 * clearBucketEnd makes it load again. A single worker thread measures the platform bucket length
 * at most about once a day, and bucket alignment needs an SNTP time that is never fetched on the
 * main thread. Foreground seconds accrue to the uid of the last reported active package between
 * calls.
 */
package ch.dorlevan.nxdroid.core.service.traffic.cache2;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Pair;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.model.DataTechnology.NetworkGeneration;
import ch.dorlevan.nxdroid.core.model.TrafficSummary;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.KernelProcessTraffic;
import ch.dorlevan.nxdroid.core.util.PackageHelper;
import ch.dorlevan.nxdroid.core.service.traffic.cache.TrafficCache;
import ch.dorlevan.util.SntpTimeClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Traffic cache based on the NetworkStats API. Traffic is queried per uid for cellular and wifi
 * networks, starting at the last bucket end, which is remembered per user in the shared preferences.
 */
public final class NetworkStatsTrafficCache implements TrafficCache {
	/**
	 * Also names the shared preferences file holding the per-user bucket ends and the measured
	 * bucket length.
	 */
	private final String logTag = "CacheTraffic";

	// Configuration
	private final String bucketEndKey = "lastBucketEndTimeMap";
	/**
	 * The measured bucket length in hours is stored under this key, and the time of that
	 * measurement under the next one; a measurement under a day old lets refreshBucketDuration
	 * skip its queries.
	 */
	private final String durationKey = "lastFindBucketDuration";
	private final String durationTimeKey = "lastFindBucketDurationTime";
	private final long oneDayMillis = 24 * 60 * 60 * 1000L;
	/**
	 * Shared by every instance and created lazily by initPrefs under prefsLock.
	 */
	private static SharedPreferences prefs = null;
	private static final Object prefsLock = new Object();

	/**
	 * Start of the current foreground interval in elapsed realtime; restarted whenever the
	 * foreground uid changes or is credited.
	 */
	private long lastElapsedRealtime = 0;
	/**
	 * -1 means no foreground uid; it starts as this app's own uid.
	 */
	private int foregroundUid = -1;
	/**
	 * Only its pending-bucket check and flush are used, from commitTraffic.
	 */
	private TrafficFlusher pendingTraffic = new TrafficFlusher();

	// bucket duration in hours
	private int bucketDurationHours = 2;
	private NetworkStatsManager networkStatsManager;
	private NxCore core;
	/**
	 * One worker thread, so bucket length measurements run one at a time and off the caller's
	 * thread.
	 */
	private Executor executor = Executors.newSingleThreadExecutor(new ThreadFactory() {

		@Override
		public final Thread newThread(Runnable r) {
			return new Thread(r);
		}
	});
	/**
	 * Guards bucketDurationHours, which the worker thread writes while alignedBucketEnd reads it.
	 */
	private final Object durationLock = new Object();
	private PackageHelper logger;
	/**
	 * Per-uid traffic since the stored bucket end; previousBuckets holds traffic since the aligned
	 * start of the current bucket, or the same map when both starts coincide.
	 */
	private HashMap<Integer, UidTraffic> currentBuckets;
	private HashMap<Integer, UidTraffic> previousBuckets;
	/**
	 * null until first looked up; -1 means unknown and makes getLastBucketEnd read preferences
	 * again.
	 */
	private Long lastBucketEnd;
	private SntpTimeClient timeSource;

	/**
	 * Set by a failed NetworkStats query or by a time lookup on the main thread, and checked once
	 * per recordTraffic after all queries.
	 */
	private boolean invalidRequest = false;

	/**
	 * The measurement queued here runs asynchronously, so early alignments may still use the
	 * 2-hour default.
	 */
	@TargetApi(23)
	public NetworkStatsTrafficCache(PackageHelper logger) {
		this.core = NxCore.getInstance();
		this.timeSource = SntpTimeClient.getInstance();
		this.logger = logger;
		this.foregroundUid = core.services.packageHelper.getUid(core.context.getPackageName());
		this.lastElapsedRealtime = SystemClock.elapsedRealtime();
		this.networkStatsManager = (NetworkStatsManager)core.context.getSystemService(Context.NETWORK_STATS_SERVICE);
		refreshBucketDuration(core.locationProvider.getImsi());
	}

	@Override
	public final synchronized void recordTraffic(NetworkGeneration networkGeneration,
			String activePackage, HashMap<Integer, TrafficSummary> traffics, String iccid) {
		// Returns before beginEvent, so no endEvent is owed on this path.
		if(core.persistence.clientRegistry.getCurrentClient() == null) {
			core.appContext.errorLogger.log("CacheTraffic: client not ready");
			return;
		}
		core.cacheManager.beginEvent("NetworkUsage.CacheTraffic");
		// Only queued on the executor; this call can still align with the previous duration.
		refreshBucketDuration(iccid);
		// Cleared before the queries so only failures during this call abort it.
		this.invalidRequest = false;

		HashMap<Integer, UidTraffic> current = new HashMap<>();
		HashMap<Integer, UidTraffic> last = new HashMap<>();

		// May be -1 when neither preferences nor a synced time gave a value.
		long bucketStartMillis = getLastBucketEnd(iccid);
		// null when no SNTP time is available; then no query runs and both maps stay empty.
		Long bucketEndTimeMillis = alignedBucketEnd();
		// Example: stored end 10:00 GMT, now 13:47 GMT, 2-hour buckets gives an aligned start of
		// 12:00, so current covers from 10:00 and last from 12:00.
		if(bucketEndTimeMillis != null) {
			collectBuckets(current, ConnectivityManager.TYPE_MOBILE, iccid, bucketStartMillis);
			collectBuckets(current, ConnectivityManager.TYPE_WIFI, null, bucketStartMillis);

			//Need to query older stats only if these are going to be used.
			if(bucketEndTimeMillis > bucketStartMillis) {
				collectBuckets(last, ConnectivityManager.TYPE_MOBILE, iccid,
						bucketEndTimeMillis);
				collectBuckets(last, ConnectivityManager.TYPE_WIFI, null, bucketEndTimeMillis);
			} else {
				//Both buckets are the same.
				last = current;
			}
			// Only the in-memory end moves here; commitTraffic writes it to preferences.
			lastBucketEnd = bucketEndTimeMillis;
		}

		Pair<HashMap<Integer, UidTraffic>, HashMap<Integer, UidTraffic>> result =
			new Pair<>(current, last);
		// On an invalid request the earlier bucket maps and the caller's summaries stay as they
		// were, although lastBucketEnd may already have moved.
		if(this.invalidRequest) {
			core.appContext.errorLogger.log("CacheTraffic invalid request");
			core.cacheManager.endEvent("NetworkUsage.CacheTraffic");
			return;
		}
		currentBuckets = result.first;
		previousBuckets = result.second;

		List<Integer> uids = listUids();

		// The foreground uid is processed even without stats so its foreground seconds are still
		// credited.
		if(foregroundUid != -1 && ! uids.contains(foregroundUid)) {
			uids.add(foregroundUid);
		}
		for(int uid : uids) {
			String appName = core.services.packageHelper.getNameForUid(uid);
			String packageName = logger.getPackageForUid(uid);

			// Falls back to the uid as decimal text, so packageName is never null below and
			// appName falls back to it.
			if(packageName == null) {
				packageName = Integer.toString(uid);
			}

			if(appName == null && packageName != null) {
				appName = logger.getAppLabel(packageName);
				if(appName == null || appName.isEmpty()) appName = packageName;
			}

			UidTraffic currentUidTraffic = null;
			if(currentBuckets != null)
				currentUidTraffic = currentBuckets.get(uid);
			// Uids whose current traffic has no bytes are skipped, except the foreground uid,
			// which gets a fresh UidTraffic.
			boolean usedNewBuckets = currentUidTraffic != null && currentUidTraffic.hasTraffic();
			if(!usedNewBuckets && foregroundUid == uid) {
				currentUidTraffic = new UidTraffic(uid);
				usedNewBuckets = true;
			}

			if(usedNewBuckets) {
				// Summaries are looked up under the negated uid first, then under the uid itself;
				// uid 10123 tries -10123, then 10123.
				int packageHash = uid * (-1);

				TrafficSummary traffic = traffics.get(packageHash);
				if(traffic == null) {
					packageHash = uid;
					traffic = traffics.get(packageHash);
				}
				UidTraffic previous = previousBuckets.get(uid);

				if(previous == null) previous = new UidTraffic();
				// A new summary is stored under the plain uid with previous as baseline, replaced
				// by persisted kernel counters keyed installId/uid when such a record exists, so
				// the first difference is taken against those counters.
				if(traffic == null) {
					traffic = new TrafficSummary();
					traffic.uid = packageHash;
					traffic.sourceRecord = previous;
					traffics.put(uid, traffic);

					//Restore the last stored kernel traffic of this uid
					Client client = core.persistence.clientRegistry.getCurrentClient();
					if(client != null) {
						KernelProcessTraffic uidTraffic = core.coreTasks.processTrafficDaos.kernelTraffic.createEntity();
						uidTraffic.setKey(client.getInstallId() + "/" + packageHash);
						KernelProcessTraffic kernelProcTraffic = core.coreTasks.processTrafficDaos.kernelTraffic.findById(uidTraffic);
						if(kernelProcTraffic != null) {
							traffic.sourceRecord = new UidTraffic(packageHash);
							traffic.sourceRecord.bytesDownBackgroundCellular = kernelProcTraffic.getKernelBytesDownBackgroundCellular();
							traffic.sourceRecord.bytesDownForegroundCellular = kernelProcTraffic.getKernelBytesDownForegroundCellular();
							traffic.sourceRecord.bytesUpBackgroundCellular = kernelProcTraffic.getKernelBytesUpBackgroundCellular();
							traffic.sourceRecord.bytesUpForegroundCellular = kernelProcTraffic.getKernelBytesUpForegroundCellular();

							traffic.sourceRecord.bytesDownBackgroundWifi = kernelProcTraffic.getKernelBytesDownBackgroundWifi();
							traffic.sourceRecord.bytesDownForegroundWifi = kernelProcTraffic.getKernelBytesDownForegroundWifi();
							traffic.sourceRecord.bytesUpBackgroundWifi = kernelProcTraffic.getKernelBytesUpBackgroundWifi();
							traffic.sourceRecord.bytesUpForegroundWifi = kernelProcTraffic.getKernelBytesUpForegroundWifi();
						}
					}

				}

				traffic.appName = appName;
				traffic.packageName = packageName;

				// The kernelBytes fields hold this uid's traffic since the current aligned bucket start.
				traffic.kernelBytesUpForegroundCellular = previous.bytesUpForegroundCellular; //Upload foreground cellular
				traffic.kernelBytesUpBackgroundCellular = previous.bytesUpBackgroundCellular; //Upload background cellular
				traffic.kernelBytesDownForegroundCellular = previous.bytesDownForegroundCellular; //Download foreground cellular
				traffic.kernelBytesDownBackgroundCellular = previous.bytesDownBackgroundCellular; //Download background cellular

				traffic.kernelBytesUpForegroundWifi = previous.bytesUpForegroundWifi; //Upload foreground wifi
				traffic.kernelBytesUpBackgroundWifi = previous.bytesUpBackgroundWifi; //Upload background wifi
				traffic.kernelBytesDownForegroundWifi = previous.bytesDownForegroundWifi; //Download foreground wifi
				traffic.kernelBytesDownBackgroundWifi = previous.bytesDownBackgroundWifi; //Download background wifi

				// An earlier version name is kept when the lookup returns null.
				String version = core.services.packageHelper.getVersionName(traffic.packageName, uid);
				if (version != null) {
					traffic.versionName = version;
				}

				// Each difference starts from traffic since the stored bucket end.
				long diffFCellUp = currentUidTraffic.bytesUpForegroundCellular;
				long diffBCellUp = currentUidTraffic.bytesUpBackgroundCellular;
				long diffFCellDown = currentUidTraffic.bytesDownForegroundCellular;
				long diffBCellDown = currentUidTraffic.bytesDownBackgroundCellular;

				long diffFWifiUp = currentUidTraffic.bytesUpForegroundWifi;
				long diffBWifiUp = currentUidTraffic.bytesUpBackgroundWifi;
				long diffFWifiDown = currentUidTraffic.bytesDownForegroundWifi;
				long diffBWifiDown = currentUidTraffic.bytesDownBackgroundWifi;

				// Subtracts the baseline from the previous call or the restored record; cellular
				// foreground upload of 5,000 now against 3,000 before adds 2,000.
				if (traffic.sourceRecord != null) {
					diffFCellUp = diffFCellUp - traffic.sourceRecord.bytesUpForegroundCellular;
					diffBCellUp = diffBCellUp - traffic.sourceRecord.bytesUpBackgroundCellular;
					diffFCellDown = diffFCellDown - traffic.sourceRecord.bytesDownForegroundCellular;
					diffBCellDown = diffBCellDown - traffic.sourceRecord.bytesDownBackgroundCellular;

					diffFWifiUp = diffFWifiUp - traffic.sourceRecord.bytesUpForegroundWifi;
					diffBWifiUp = diffBWifiUp - traffic.sourceRecord.bytesUpBackgroundWifi;
					diffFWifiDown = diffFWifiDown - traffic.sourceRecord.bytesDownForegroundWifi;
					diffBWifiDown = diffBWifiDown - traffic.sourceRecord.bytesDownBackgroundWifi;
				}

				//Negative differences are counted as no traffic.
				diffFCellUp = Math.max(diffFCellUp, 0);
				diffBCellUp = Math.max(diffBCellUp, 0);
				diffFCellDown = Math.max(diffFCellDown, 0);
				diffBCellDown = Math.max(diffBCellDown, 0);
				diffFWifiUp = Math.max(diffFWifiUp, 0);
				diffBWifiUp = Math.max(diffBWifiUp, 0);
				diffFWifiDown = Math.max(diffFWifiDown, 0);
				diffBWifiDown = Math.max(diffBWifiDown, 0);

				// Only cellular differences feed the per-generation totals; 2,000 foreground plus
				// 500 background upload on _4g adds 2,500 to fourGUp.
				long diffUp = diffFCellUp + diffBCellUp;
				long diffDown = diffFCellDown + diffBCellDown;

				// Wi-Fi counters grow whatever networkGeneration is reported.
				traffic.bytesDownForegroundWifi += diffFWifiDown;
				traffic.bytesUpForegroundWifi += diffFWifiUp;

				traffic.bytesDownBackgroundWifi += diffBWifiDown;
				traffic.bytesUpBackgroundWifi += diffBWifiUp;

				traffic.wifiUp += diffFWifiUp + diffBWifiUp;
				traffic.wifiDown += diffFWifiDown + diffBWifiDown;

				traffic.bytesDownForegroundCellular += diffFCellDown;
				traffic.bytesUpForegroundCellular += diffFCellUp;

				traffic.bytesDownBackgroundCellular += diffBCellDown;
				traffic.bytesUpBackgroundCellular += diffBCellUp;

				// Any generation other than _2g, _3g and _4g, including Wifi and None, books the
				// cellular differences as unknown.
				switch (networkGeneration) {
				case _2g:
					traffic.twoGUp += diffUp;
					traffic.twoGDown += diffDown;
					break;
				case _3g:
					traffic.threeGUp += diffUp;
					traffic.threeGDown += diffDown;
					break;
				case _4g:
					traffic.fourGUp += diffUp;
					traffic.fourGDown += diffDown;
					break;
				default:
					traffic.unknownUp += diffUp;
					traffic.unknownDown += diffDown;
					break;
				}

				// Credits the time since the last mark to Wi-Fi or cellular seconds, none for
				// None; 90,500 ms adds 90.5 seconds, and moving the mark stops the same span from
				// being counted twice.
				if(foregroundUid != -1 && foregroundUid == traffic.uid) {
					long nextElapsedRealtime = SystemClock.elapsedRealtime();
					if (networkGeneration == NetworkGeneration.Wifi) {
						traffic.secondsForegroundWifi += (nextElapsedRealtime - lastElapsedRealtime) / 1000.;
					} else if (networkGeneration != NetworkGeneration.None) {
						traffic.secondsForegroundCellular += (nextElapsedRealtime - lastElapsedRealtime) / 1000.;
					}
					lastElapsedRealtime = nextElapsedRealtime;
				}

				// This call's since-aligned-start values become the baseline for the next call.
				traffic.sourceRecord = previous;
			}
		}

		int newPackageUid = -1;
		if(activePackage != null)
			newPackageUid = core.services.packageHelper.getUid(activePackage);

		// A null or unknown package, or a new uid, replaces the foreground uid and restarts the
		// timer; an unchanged uid keeps its timing running.
		if(newPackageUid == -1 || newPackageUid != foregroundUid) {
			foregroundUid = newPackageUid;
			lastElapsedRealtime = SystemClock.elapsedRealtime();
		}

		core.cacheManager.endEvent("NetworkUsage.CacheTraffic");
	}

	/**
	 * Adds per-uid sums of one network type from start onward into container, merging with
	 * existing entries so the mobile and Wi-Fi calls fill one map. Buckets with negative uids or
	 * without traffic are left out. Any exception sets invalidRequest, and stats is closed in
	 * finally.
	 */
	@TargetApi(23)
	private void collectBuckets(HashMap<Integer, UidTraffic> container, int type,
		String iccid, long start) {
		NetworkStats stats = null;
		try {
			try {
				stats = networkStatsManager.querySummary(type, iccid,
					start, Long.MAX_VALUE);
			} catch(Exception ex) {
				ex.printStackTrace();
				this.invalidRequest = true;
			}

			NetworkStats.Bucket b = new NetworkStats.Bucket();
			if(stats != null) {
				while (stats.hasNextBucket()) {
					stats.getNextBucket(b);

					if (b.getUid() < 0) {
						continue;
					}
					UidTraffic t = new UidTraffic(b, type);
					if(t.hasTraffic()) {
						if(container.containsKey(b.getUid())) {
							UidTraffic oldT = container.get(b.getUid());
							container.put(b.getUid(), oldT.accumulate(t));
						} else {
							container.put(b.getUid(), t);
						}
					}
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			this.invalidRequest = true;
		} finally {
			if(stats != null) stats.close();
		}
	}

	/**
	 * Returns the cached end when it is set and non-negative, otherwise reloads it for the user
	 * resolved from iccid.
	 */
	private long getLastBucketEnd(String iccid) {
		if(lastBucketEnd == null || lastBucketEnd < 0) {
			String userId = core.persistence.clientRegistry.resolveUserId(iccid);

			initPrefs();
			lastBucketEnd = (long)-1;
			Set<String> missingActiveClients = new HashSet<>();
			// Entries read "userId:millis"; the first one for this user is used, and an unparsable
			// value leaves -1.
			Set<String> bucketEnds = prefs.getStringSet(bucketEndKey, missingActiveClients);
			for (String bucket : bucketEnds) {
				String[] parts = bucket.split(":");
				if (parts[0].equals(userId)) {
					try {
						lastBucketEnd = Long.parseLong(parts[1]);
					} catch (NumberFormatException ex) {
						//just leave it to -1
					}
					break;
				}
			}
			// Falls back to the aligned start of the current bucket, staying -1 when no time is
			// available.
			if (lastBucketEnd < 0) {
				Long aux = alignedBucketEnd();
				if (aux != null)
					lastBucketEnd = aux;
			}
		}
		return lastBucketEnd;
	}

	@TargetApi(23)
	private void refreshBucketDuration(final String iccid) {
		if(this.executor == null) return;

		this.executor.execute(new Runnable() {

			@Override
			public final void run() {
				NetworkStats stats = null;
				NetworkStats.Bucket b = new NetworkStats.Bucket();

				boolean findBucket = true;

				// Seven days before now, the start of both detail queries.
				long thisWeek = System.currentTimeMillis() - 7*24*60*60*1000L;
				initPrefs();

				// With no stored time, Long.MAX_VALUE plus one day wraps negative, so the check
				// fails and a search runs.
				long lastSearch = prefs.getLong(durationTimeKey, Long.MAX_VALUE);

				if(System.currentTimeMillis() < lastSearch + oneDayMillis) {
					findBucket = false;
					synchronized(durationLock) {
						bucketDurationHours = prefs.getInt(durationKey, bucketDurationHours);
					}
				}
				if(findBucket) {
					boolean found = false;

					try {
						// The first Wi-Fi bucket of the past week gives the length; mobile is
						// tried only when Wi-Fi yields none.
						stats = networkStatsManager.queryDetails(
							ConnectivityManager.TYPE_WIFI, null, thisWeek,
							System.currentTimeMillis());
						if(stats != null) {
							if (stats.hasNextBucket()) {
								stats.getNextBucket(b);
								found = true;
							}
						}
					} catch (RemoteException | SecurityException e) {
						e.printStackTrace();
					} finally {
						if(stats != null) stats.close();
					}
					if(!found) {
						try {
							stats = networkStatsManager.queryDetails(
								ConnectivityManager.TYPE_MOBILE, iccid, thisWeek,
								System.currentTimeMillis());
							if (stats != null) {
								if (stats.hasNextBucket()) {
									stats.getNextBucket(b);
									found = true;
								}
							}
						} catch (RemoteException | SecurityException e) {
							e.printStackTrace();
						} finally {
							if (stats != null) stats.close();
						}
					}

					if(found) {
						SharedPreferences.Editor editor = prefs.edit();
						synchronized(durationLock) {
							// Whole hours, truncated; 7,200,000 ms gives 2.
							bucketDurationHours = (int)((b.getEndTimeStamp() - b.getStartTimeStamp()) / 3600000L);
							editor.putInt(durationKey, bucketDurationHours);
							editor.putLong(durationTimeKey,
									System.currentTimeMillis());
							// 5 logs the first message; 1, 3, 4, 6, 8, 12 or 24 log the second; 2
							// logs nothing.
							if (bucketDurationHours > 1 && 24 % bucketDurationHours != 0) {
								core.appContext.errorLogger.log(String.format("Duration of networkStats bucket is %dh." +
										" Having a duration not asserting \"24 %% bucket_duration\" could break" +
										" traffic data integrity", bucketDurationHours));
							} else if(bucketDurationHours != 2) {
								core.appContext.errorLogger.log(String.format("Duration of networkStats bucket is" +
										" %dh. This is not an issue, but it's fine to know that buckets" +
										" different than 2h exists", bucketDurationHours));
							}
						}
						// Writes synchronously, which blocks only the worker thread.
						editor.commit();
					}
				}
			}
		});
	}

	/**
	 * A copy of the bucket keys, so the foreground uid can be appended without touching the map;
	 * empty when there are no buckets.
	 */
	private List<Integer> listUids() {
		List<Integer> uids = new ArrayList<>();
		if(currentBuckets != null) {
			for (Integer id : currentBuckets.keySet()) {
				uids.add(id);
			}
		}
		return uids;
	}

	/**
	 * Returns the start of the bucket holding the SNTP time, or null without one; 13:47:12 GMT
	 * with 2-hour buckets gives mod 1 and 12:00:00.000.
	 */
	private Long alignedBucketEnd() {
		Long timeMillis = fetchTimeSource();
		if(timeMillis == null) return null;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeMillis);
		cal.setTimeZone(new SimpleTimeZone(0, "GMT"));
		//Align to the start of the current bucket in GMT.

		int hours = cal.get(Calendar.HOUR_OF_DAY);
		int mod = 0;
		synchronized(durationLock) {
			mod = hours % bucketDurationHours;
		}
		cal.add(Calendar.HOUR_OF_DAY, -mod);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	private void initPrefs() {
		synchronized(prefsLock) {
			if (prefs == null)
				prefs = core.context.getSharedPreferences(logTag,
					Context.MODE_PRIVATE);
		}
	}

	/**
	 * On a thread named "main" it only sets invalidRequest and returns null; elsewhere it syncs
	 * with a 12-hour value, logs rather than throws sync failures, and returns null while
	 * unsynced.
	 */
	private Long fetchTimeSource() {
		Long timeMillis = null;
		if(Thread.currentThread().getName().equals("main"))
			this.invalidRequest = true;
		else {
			try {
				timeSource.syncTime(core.appContext.errorLogger, 12 * 60 * 60 * 1000);
			} catch (Exception e) {
				core.appContext.errorLogger.log(e);
			}

			if (timeSource.synced) {
				timeMillis = timeSource.getCurrentTime();
			}
		}
		return timeMillis;
	}

	/**
	 * Makes this app's own uid the foreground again and restarts the timer.
	 */
	@Override
	public final void resetForeground() {
		foregroundUid = core.services.packageHelper.getUid(
			core.context.getPackageName());
		lastElapsedRealtime = SystemClock.elapsedRealtime();
	}

	@Override
	public final void commitTraffic(String iccid) {
		if(iccid != null) {
			String userId = core.persistence.clientRegistry
				.resolveUserId(iccid);

			initPrefs();
			SharedPreferences.Editor editor = prefs.edit();
			// Copies the stored set so the instance returned by preferences is never modified.
			Set<String> bucketEnds = new HashSet<>(
				prefs.getStringSet(bucketEndKey, new HashSet<String>()));

			Iterator<String> iter = bucketEnds.iterator();
			boolean saveBucket = true;
			while (iter.hasNext()) {
				String[] parts = iter.next().split(":");

				//Keep not more than one bucket per client.
				if (parts[0].equals(userId)) {
					Long value = null;
					try {
						value = Long.parseLong(parts[1]);
					} catch (NumberFormatException ex) {
					}
					// The user's entry is replaced when its value differs or does not parse, and
					// left alone when it equals the current end; stored "u1:1000" with end
					// 8,200,000 becomes "u1:8200000".
					if (value == null || value != getLastBucketEnd(iccid)) {
						iter.remove();
					} else {
						saveBucket = false;
					}
					// Only the first entry for this user is examined.
					break;
				}
			}
			if (saveBucket) {
				bucketEnds.add(String.format("%s:%d", userId,
					getLastBucketEnd(iccid)));
				editor.putStringSet(bucketEndKey, bucketEnds);
				editor.apply();
			}
		}
		// Flushes pending process buckets only when there are any.
		if(!pendingTraffic.clearBucketEnd()) {
			pendingTraffic.resetForeground();
		}
	}

	/**
	 * Only the in-memory value changes, so the next lookup reloads from preferences or realigns.
	 */
	@Override
	public final void clearBucketEnd() {
		lastBucketEnd = (long)-1;
	}

	@Override
	public final void release() {
		//no op
	}

}

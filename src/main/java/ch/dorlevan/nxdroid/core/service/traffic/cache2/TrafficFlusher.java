package ch.dorlevan.nxdroid.core.service.traffic.cache2;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.ProcessBucketTraffic;
import ch.dorlevan.persistence.sqlite.BaseCacheDao;

import java.util.HashMap;

/**
 * Keeps pending process buckets and writes them to the process traffic repository.
 */
final class TrafficFlusher {
	private NxCore core;
	private HashMap<String, PendingBucket> pendingBuckets = new HashMap<>();

	TrafficFlusher() {
		core = NxCore.getInstance();
	}

	/**
	 * Stores all pending buckets and clears them afterwards.
	 * Stops without clearing if there is no current client.
	 */
	public synchronized final void resetForeground() {
		// The client is looked up again for each bucket. Without one the method returns before
		// flushAll and clear, so all buckets stay pending, including any already cached.
		for(PendingBucket pendingBucket : pendingBuckets.values()) {
			ProcessBucketTraffic processBucket = core.coreTasks.processTrafficDaos.bucketTraffic.createEntity();
			Client client = core.persistence.clientRegistry.getCurrentClient();
			if (client == null) return;
			// Key is installId/uid/timestamp, so one row per uid and timestamp.
			processBucket.setKey(client.getInstallId() + "/" + pendingBucket.uid + "/" + pendingBucket.timestamp);
			processBucket.setUid(pendingBucket.uid);
			processBucket.setPackageName(core.services.packageHelper.getPackageForUid(pendingBucket.uid));
			processBucket.setTimestamp(pendingBucket.timestamp);
			processBucket.setBucketStart(pendingBucket.bucketStart);
			processBucket.setTotalCellularTraffic(pendingBucket.totals.getMobileTotal());
			processBucket.setTotalWifiTraffic(pendingBucket.totals.getWifiTotal());
			processBucket.setCurrentCellularTraffic(pendingBucket.current.getMobileTotal());
			processBucket.setCurrentWifiTraffic(pendingBucket.current.getWifiTotal());
			core.coreTasks.processTrafficDaos.bucketTraffic.cache(processBucket);
			core.coreTasks.processTrafficDaos.bucketTraffic.discard(processBucket);
		}
		((BaseCacheDao<?>)core.coreTasks.processTrafficDaos.bucketTraffic).flushAll();
		pendingBuckets.clear();
	}

	/**
	 * True only when nothing is pending; commitTraffic flushes only when this is false.
	 */
	public synchronized final boolean clearBucketEnd() {
		return pendingBuckets.isEmpty();
	}

	private final class PendingBucket {
		int uid;
		long timestamp;
		long bucketStart;
		UidTraffic totals;
		UidTraffic current;
	}
}

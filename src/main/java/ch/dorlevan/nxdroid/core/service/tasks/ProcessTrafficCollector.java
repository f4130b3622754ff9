package ch.dorlevan.nxdroid.core.service.tasks;

import android.os.Build;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.model.DataTechnology;
import ch.dorlevan.nxdroid.core.model.TrafficSummary;
import ch.dorlevan.nxdroid.core.service.traffic.cache.TrafficCache;
import ch.dorlevan.nxdroid.core.service.traffic.cache2.NetworkStatsTrafficCache;
import ch.dorlevan.nxdroid.core.service.traffic.cache2.NoOpTrafficCache;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Collects the traffic of each app (uid) into per-app summaries. The counts come from a traffic
 * cache: NetworkStatsManager's buckets from Android 6 on, nothing before. The network generation
 * the traffic is booked on is set by the passive session manager before it reads the summaries.
 */
public final class ProcessTrafficCollector {
	private final NxCore core;
	private TrafficCache cache = null;
	private final HashMap<Integer, TrafficSummary> traffics = new HashMap<Integer, TrafficSummary>();
	private DataTechnology.NetworkGeneration generation = DataTechnology.NetworkGeneration._unknown;

	public ProcessTrafficCollector() {
		this.core = NxCore.getInstance();
	}

	private TrafficCache cache() {
		if (cache == null) {
			cache = Build.VERSION.SDK_INT >= 23 ? new NetworkStatsTrafficCache(core.services.packageHelper) : new NoOpTrafficCache();
		}
		return cache;
	}

	public final synchronized void setFamily(DataTechnology.NetworkGeneration generation) {
		this.generation = generation;
	}

	/**
	 * Brings the summaries up to date with the traffic counted since the last call and returns
	 * them.
	 */
	public final synchronized List<TrafficSummary> getSummaries() {
		cache().recordTraffic(generation, core.services.packageHelper.getForegroundApp(), traffics, core.locationProvider.getImsi());
		return new ArrayList<TrafficSummary>(traffics.values());
	}

	/** Stores the end of the traffic counted so far, so the next count starts there. */
	public final synchronized void commit() {
		cache().commitTraffic(core.locationProvider.getImsi());
	}

	/**
	 * Adds the traffic counted so far to today's per-app traffic in the traffic store, so that a
	 * reader of the store sees the current usage.
	 */
	public final synchronized void update() {
		final Calendar calendar = Calendar.getInstance();
		final boolean roaming = core.eventServices.connectivityMonitor.isRoaming();
		for (TrafficSummary summary : getSummaries()) {
			core.persistence.trafficRecorder.saveTraffic(calendar.get(Calendar.DAY_OF_YEAR), calendar.get(Calendar.YEAR), summary, roaming);
		}
		commit();
		reset();
	}

	/** Forgets the summaries; foreground time restarts. */
	public final synchronized void reset() {
		traffics.clear();
		cache().resetForeground();
	}
}

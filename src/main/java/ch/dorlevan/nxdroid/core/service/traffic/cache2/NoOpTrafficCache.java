/*
 * Satisfies the TrafficCache contract with empty method bodies: recordTraffic leaves the caller's
 * summary map untouched, and commitTraffic, both reset calls and release store or free nothing, so
 * callers get no traffic data and no side effects.
 */
package ch.dorlevan.nxdroid.core.service.traffic.cache2;

import ch.dorlevan.nxdroid.core.model.DataTechnology.NetworkGeneration;
import ch.dorlevan.nxdroid.core.model.TrafficSummary;
import ch.dorlevan.nxdroid.core.service.traffic.cache.TrafficCache;

import java.util.HashMap;

public final class NoOpTrafficCache implements TrafficCache {
	@Override
	public final void resetForeground() {
		//no op
	}

	@Override
	public final void recordTraffic(NetworkGeneration networkGeneration, String activePackage,
			HashMap<Integer, TrafficSummary> traffics, String iccid) {
		//no op
	}

	@Override
	public final void commitTraffic(String iccid) {
		//no op
	}

	@Override
	public final void clearBucketEnd() {
		//no op
	}

	@Override
	public final void release() {
		//no op
	}

}

/*
 * Declares the traffic cache operations: record per-uid traffic into a caller-supplied summary
 * map, commit per-ICCID state, reset foreground tracking and the bucket end, and release.
 */
package ch.dorlevan.nxdroid.core.service.traffic.cache;

import ch.dorlevan.nxdroid.core.model.DataTechnology.NetworkGeneration;
import ch.dorlevan.nxdroid.core.model.TrafficSummary;

import java.util.HashMap;

public interface TrafficCache {
	public void resetForeground();
	public void recordTraffic(NetworkGeneration networkGeneration, String activePackage,
			HashMap<Integer, TrafficSummary> traffics, String iccid);

	public void commitTraffic(String iccid);
	public void clearBucketEnd();
	public void release();
}

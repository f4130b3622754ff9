package ch.dorlevan.nxdroid.core.service.collectors;

import android.location.Location;
import android.location.LocationManager;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.b.NetworkStats2;
import ch.dorlevan.nxdroid.core.model.LocationTypes.LocationSource;
import ch.dorlevan.nxdroid.core.service.location.LocationTracker;

/**
 * Location side of the service bundle: on each core tick it stamps the current bucket with the
 * best location the location tracker (core.services.locationTracker) holds. Without a valid fix
 * the bucket gets an empty location with source none, so readers always find a location object.
 */
public final class LocationCollector {
	public NxCore core;
	// The fix written last, and whether anything was written yet.
	private Location lastLocation = null;
	private boolean written = false;

	public LocationCollector() {
		this.core = NxCore.getInstance();
	}

	/**
	 * Writes the tracker's last location into the current bucket when it differs from the fix
	 * written before. An unchanged fix is left as it is: the new bucket shares the location object
	 * of the closed one, so the session log sees the same location and writes no new row.
	 */
	public final synchronized void collect() {
		if (core == null || core.bufferStore == null || core.services == null) {
			return;
		}
		final LocationTracker tracker = core.services.locationTracker;
		final Location location = tracker != null ? tracker.getLastLocation() : null;
		// A location cleared by someone else (the debug screen's invalidate) is written again.
		if (written && location == lastLocation && core.bufferStore.currentBucket.location != null) {
			return;
		}
		lastLocation = location;
		written = true;
		core.bufferStore.setLocation(new NetworkStats2.LocationInfo(location, sourceOf(location)));
	}

	/** Forgets the last fix, so the next collect() writes the location again. */
	public final synchronized void reset() {
		lastLocation = null;
		written = false;
	}

	/**
	 * What the fix was obtained from: satellites (gps), the network (network, also for fixes the
	 * passive provider relayed) or both (fused).
	 */
	static LocationSource sourceOf(Location location) {
		if (location == null) {
			return LocationSource.none;
		}
		final String provider = location.getProvider();
		if (provider == null) {
			return LocationSource.unknown;
		}
		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			return LocationSource.gps;
		}
		if (LocationManager.NETWORK_PROVIDER.equals(provider) || LocationManager.PASSIVE_PROVIDER.equals(provider)) {
			return LocationSource.network;
		}
		if ("fused".equals(provider)) {
			return LocationSource.network_gps;
		}
		return LocationSource.other;
	}
}

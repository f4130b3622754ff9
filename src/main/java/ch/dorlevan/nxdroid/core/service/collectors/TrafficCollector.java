package ch.dorlevan.nxdroid.core.service.collectors;

import ch.dorlevan.nxdroid.core.NxCore;

/**
 * Traffic side of the service bundle; per-app traffic is read through core.coreTasks and the traffic caches.
 */
public final class TrafficCollector {
	public NxCore core;

	public TrafficCollector() {
		this.core = NxCore.getInstance();
	}
}

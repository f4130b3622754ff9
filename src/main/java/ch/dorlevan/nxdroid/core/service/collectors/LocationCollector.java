package ch.dorlevan.nxdroid.core.service.collectors;

import ch.dorlevan.nxdroid.core.NxCore;

/**
 * Location side of the service bundle; the location tracker is reached through core.services.
 */
public final class LocationCollector {
	public NxCore core;

	public LocationCollector() {
		this.core = NxCore.getInstance();
	}
}

package ch.dorlevan.nxdroid.core.service.collectors;

import ch.dorlevan.nxdroid.core.NxCore;

/**
 * Network side of the service bundle; connectivity is read through core.eventServices.
 */
public final class NetworkCollector {
	public NxCore core;

	public NetworkCollector() {
		this.core = NxCore.getInstance();
	}
}

package ch.dorlevan.nxdroid.core.service.collectors;

import ch.dorlevan.nxdroid.core.NxCore;

/**
 * Subscriber (SIM) side of the service bundle; the identity is read through core.locationProvider.
 */
public final class SubscriberCollector {
	public NxCore core;

	public SubscriberCollector() {
		this.core = NxCore.getInstance();
	}
}

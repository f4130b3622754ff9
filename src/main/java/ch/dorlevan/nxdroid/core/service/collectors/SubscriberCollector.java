package ch.dorlevan.nxdroid.core.service.collectors;

import ch.dorlevan.nxdroid.core.NxCore;

/**
 * Subscriber (SIM) side of the service bundle: on each core tick it stamps the current bucket with
 * the subscriber id (IMSI) read through core.locationProvider. The buffer store clears the cached
 * user id when the subscriber changes (SIM swap); a null id (no SIM, no permission) is stored as
 * null and changes nothing else.
 */
public final class SubscriberCollector {
	public NxCore core;

	public SubscriberCollector() {
		this.core = NxCore.getInstance();
	}

	/** Writes the subscriber id into the current bucket. */
	public final void collect() {
		if (core == null || core.bufferStore == null) {
			return;
		}
		final String imsi = core.locationProvider != null ? core.locationProvider.getImsi() : null;
		core.bufferStore.setNetworkId(imsi);
	}
}

package ch.dorlevan.nxdroid.core.service.collectors;

import ch.dorlevan.nxdroid.core.NxCore;

/**
 * Keeps the last known service state of the phone (in service, roaming) for the core tick,
 * read from the phone monitor of the service bundle.
 */
public final class StateMonitor {
	private final NxCore core;

	public StateMonitor() {
		this.core = NxCore.getInstance();
	}

	public final PhoneMonitor getPhoneMonitor() {
		return core.services != null ? core.services.bundle.phoneMonitor : null;
	}
}

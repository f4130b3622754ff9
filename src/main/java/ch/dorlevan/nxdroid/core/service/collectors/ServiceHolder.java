package ch.dorlevan.nxdroid.core.service.collectors;

import android.app.Service;

import ch.dorlevan.nxdroid.core.NxCore;

/**
 * Holds the Android service the core runs in, once it was started (core.services.service).
 */
public final class ServiceHolder {
	public NxCore core;

	public ServiceHolder() {
		this.core = NxCore.getInstance();
	}

	public final Service getService() {
		return core.services != null ? core.services.service : null;
	}
}

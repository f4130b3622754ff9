/*
 * Implements LocationTracker without any behaviour: every action does nothing, provider checks
 * report false and location queries return null, so callers can use the tracker interface without
 * location.
 */
package ch.dorlevan.nxdroid.core.service.location;

import android.location.Location;
import android.telephony.CellLocation;

import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;

public final class NoopLocationProvider implements LocationTracker {
	private static NoopLocationProvider instance;

	/**
	 * Lazily created shared instance, synchronized so concurrent callers get the same object.
	 */
	public static synchronized NoopLocationProvider getInstance() {
		if (instance == null)
			instance = new NoopLocationProvider();
		return instance;
	}

	@Override
	public void reset() {
		instance = null;
	}

	@Override
	public void startIfAllowed(Client client, JobTrigger jobTrigger) {}

	@Override
	public void stopIfNotNeeded(JobTrigger jobTrigger) {}

	@Override
	public void onTimeElapsed(long delta, boolean forceUpdate, boolean connected, boolean moving, boolean screenOff) {}

	@Override
	public void start() {}

	@Override
	public void stop() {}

	@Override
	public boolean isNetworkProviderEnabled() {
		return false;
	}

	@Override
	public boolean isGpsProviderEnabled() {
		return false;
	}

	@Override
	public Location getLastLocation() {
		return null;
	}

	@Override
	public void clearLastLocation() {}

	@Override
	public CellLocation getCellLocation() {
		return null;
	}
}

package ch.dorlevan.nxdroid.core;

import ch.dorlevan.nxdroid.core.service.CoreServiceLogic;

/**
 * The core service logic of the passive editions. On each tick, before the buffer store closes the
 * current bucket, it hands over what was gathered since the last tick: the call events the phone
 * reported, the phone's SIM state, operator, connectivity and signal, the subscriber id, the position, the data session events and the device traffic of the elapsed
 * seconds, so the bucket the tick closes carries them.
 */
public final class CoreService extends CoreServiceLogic {

	@Override
	public final void onTick(long elapsedSeconds, boolean stateChanged) {
		final NxCore core = NxCore.getInstance();
		final BaseCoreService coreTasks = core.coreTasks;
		// Call events
		if (coreTasks != null && coreTasks.services != null && coreTasks.services.phoneStateService != null) {
			coreTasks.services.phoneStateService.collect();
		}
		if (core.services == null || core.services.bundle == null) {
			return;
		}
		// The SIM state, operator, connectivity and signal of the phone (the bucket's profile)
		if (core.services.bundle.phoneMonitor != null) {
			core.services.bundle.phoneMonitor.onSimChanged();
		}
		// The subscriber the bucket belongs to
		if (core.services.bundle.subscriberCollector != null) {
			core.services.bundle.subscriberCollector.collect();
		}
		// The position
		if (core.services.bundle.locationCollector != null) {
			core.services.bundle.locationCollector.collect();
		}
		// Data session events
		if (core.services.bundle.networkCollector != null) {
			core.services.bundle.networkCollector.collect();
		}
		// Bytes sent / received during the elapsed seconds
		if (core.services.bundle.trafficCollector != null) {
			core.services.bundle.trafficCollector.collect(elapsedSeconds);
		}
	}
}

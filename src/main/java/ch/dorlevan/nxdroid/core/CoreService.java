package ch.dorlevan.nxdroid.core;

import ch.dorlevan.nxdroid.core.service.CoreServiceLogic;

/**
 * The core service logic of the passive editions. On each tick it first hands the call events the
 * phone reported since the last tick to the buffer store, so the tick that follows records them
 * with the current bucket.
 */
public final class CoreService extends CoreServiceLogic {

	@Override
	public final void onTick(long elapsedSeconds, boolean stateChanged) {
		final BaseCoreService coreTasks = NxCore.getInstance().coreTasks;
		if (coreTasks != null && coreTasks.services != null && coreTasks.services.phoneStateService != null) {
			coreTasks.services.phoneStateService.collect();
		}
	}
}

package ch.dorlevan.nxdroid.core.service.scheduler;

/**
 * Scheduler of the pcap edition: every tick is an update.
 */
public final class ForcedUpdateScheduler extends UpdateScheduler {
	@Override
	public final synchronized boolean isUpdateDue(long elapsedSeconds) {
		return true;
	}
}

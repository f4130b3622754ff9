package ch.dorlevan.nxdroid.core.service.scheduler;

/**
 * Decides when the passive session is updated: each update is due after the update interval has
 * passed since the last one. clear forgets the last update.
 */
public class UpdateScheduler {
	public static final long DEFAULT_INTERVAL_SECONDS = 60;

	protected long lastUpdateSeconds = -1;

	/** True when an update is due at this elapsed second (always for the first one). */
	public synchronized boolean isUpdateDue(long elapsedSeconds) {
		return lastUpdateSeconds < 0 || elapsedSeconds - lastUpdateSeconds >= DEFAULT_INTERVAL_SECONDS;
	}

	public synchronized void markUpdated(long elapsedSeconds) {
		lastUpdateSeconds = elapsedSeconds;
	}

	public synchronized void clear() {
		lastUpdateSeconds = -1;
	}
}

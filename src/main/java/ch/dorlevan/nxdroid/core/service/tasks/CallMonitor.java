package ch.dorlevan.nxdroid.core.service.tasks;

import ch.dorlevan.nxdroid.core.service.tasks.calls.CallRegistry;

/**
 * Keeps the calls of the passive session: the registry of the calls in progress and of the calls
 * finished since the passive session manager last booked them.
 */
public final class CallMonitor {
	public CallRegistry registry = new CallRegistry();
}

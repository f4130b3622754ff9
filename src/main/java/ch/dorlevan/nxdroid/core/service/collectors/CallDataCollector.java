package ch.dorlevan.nxdroid.core.service.collectors;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.event.CallEvent;
import ch.dorlevan.nxdroid.core.service.callstate.CallStateMonitor;
import ch.dorlevan.nxdroid.core.service.tasks.calls.CallStateMachine;

import java.util.List;

/**
 * Follows the calls of the device: a call state monitor turns the phone state (ringing, off-hook,
 * idle) and the radio log lines into call events, and collect hands the events gathered since the
 * last call to the buffer store, where they become the call samples of the current bucket.
 */
public final class CallDataCollector {
	private final NxCore core;
	private CallStateMachine monitor;

	public CallDataCollector() {
		this.core = NxCore.getInstance();
		this.monitor = new CallStateMonitor();
	}

	/**
	 * Moves the pending call events into the buffer store; does nothing without events.
	 */
	public final synchronized void collect() {
		if (monitor == null) {
			return;
		}
		final List<CallEvent> events = monitor.getEvents();
		if (events != null && !events.isEmpty()) {
			core.bufferStore.addAnchors(events);
		}
	}

	/** Detaches the monitor from the phone and the log; no more events follow. */
	public final synchronized void stop() {
		if (monitor != null) {
			monitor.update();
			monitor = null;
		}
	}
}

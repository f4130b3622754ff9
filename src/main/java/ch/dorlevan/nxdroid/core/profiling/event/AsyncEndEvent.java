/*
 * Async end event: written with phase 'e', followed by its integer value.
 */
package ch.dorlevan.nxdroid.core.profiling.event;

/**
 * Asynchronous events End
 */
public final class AsyncEndEvent extends ValueEvent {
	public AsyncEndEvent(final String name, final int value) {
		super(name, value);
	}

	@Override
	final char getPhase() {
		return 'e';

	}
}

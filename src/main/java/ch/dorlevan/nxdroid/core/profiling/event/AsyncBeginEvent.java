/*
 * Async begin event: written with phase 'b', followed by its integer value.
 */
package ch.dorlevan.nxdroid.core.profiling.event;

/**
 * Asynchronous events Begin
 */
public final class AsyncBeginEvent extends ValueEvent{
	public AsyncBeginEvent(final String name, final int value) {
		super(name, value);
	}

	@Override
	final char getPhase(){
		return 'b';
	}
}

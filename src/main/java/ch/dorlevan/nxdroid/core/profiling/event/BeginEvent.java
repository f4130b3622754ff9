/*
 * Begin event of a duration pair, written with phase 'B'.
 */
package ch.dorlevan.nxdroid.core.profiling.event;

/**
 * Duration Event Begin
 */
public final class BeginEvent extends DurationEvent{
	public BeginEvent(final String name) {
		super(name);
	}

	@Override
	final char getPhase() {
		return 'B';

	}
}

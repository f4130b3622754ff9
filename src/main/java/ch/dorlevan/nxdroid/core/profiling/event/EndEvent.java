/*
 * End event of a duration pair, written with phase 'E'.
 */
package ch.dorlevan.nxdroid.core.profiling.event;

/**
 * Duration Event End
 */
public final class EndEvent extends DurationEvent {
	public EndEvent(final String name) {
		super(name);
	}

	@Override
	final char getPhase() {
		return 'E';
	}
}

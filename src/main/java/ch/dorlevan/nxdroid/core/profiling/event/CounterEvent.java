/*
 * Counter event, written with phase 'C' and no extra field.
 */
package ch.dorlevan.nxdroid.core.profiling.event;

public final class CounterEvent extends ProfilingEvent{
	public CounterEvent(final String name) {
		super(name);
	}

	@Override
	final char getPhase() {
		return 'C';
	}
}

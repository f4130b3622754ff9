/*
 * Instant event with phase 'i'; its scope character, 't' by default, is appended after the base
 * fields.
 */
package ch.dorlevan.nxdroid.core.profiling.event;

public final class InstantEvent extends ProfilingEvent{
	public char scope = 't';

	public InstantEvent(final String name) {
		super(name);
	}

	@Override
	final char getPhase(){
		return 'i';
	}

	@Override
	public final String toString() {
		return String.format("%s,%s", super.toString(), this.scope);
	}
}

/*
 * Sample event, written with phase 'P' and no extra field.
 */
package ch.dorlevan.nxdroid.core.profiling.event;

/**
 * Sample Events
 */
public final class SampleEvent extends ProfilingEvent{
	public SampleEvent(final String name) {
		super(name);
	}

	@Override
	final char getPhase(){
		return 'P';
	}
}

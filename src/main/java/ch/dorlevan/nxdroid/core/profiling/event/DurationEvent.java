/*
 * Abstract base shared by the begin and end duration events.
 */
package ch.dorlevan.nxdroid.core.profiling.event;

public abstract class DurationEvent extends ProfilingEvent{
	public DurationEvent(final String name) {
		super(name);
	}
}

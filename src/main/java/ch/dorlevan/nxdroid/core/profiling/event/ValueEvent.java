/*
 * Base for the async events; appends its integer value as the last field after the base fields.
 */
package ch.dorlevan.nxdroid.core.profiling.event;

public abstract class ValueEvent extends ProfilingEvent {
	private int value;

	public ValueEvent(final String name, final int value) {
		super(name);
		this.value = value;
	}

	@Override
	public String toString() {
		return String.format("%s,%d", super.toString(), this.value);
	}
}

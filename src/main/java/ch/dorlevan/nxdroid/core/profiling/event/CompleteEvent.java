/*
 * Event timed from creation to close(), written with phase 'X' and the elapsed nanoseconds
 * appended.
 */
package ch.dorlevan.nxdroid.core.profiling.event;

/**
 * Duration Event Complete
 */
public final class CompleteEvent extends ProfilingEvent{
	private long duration;
	private boolean closed;

	public CompleteEvent(final String name) {
		super(name);
		this.closed = false;
		this.duration = 0;
	}

	@Override
	final char getPhase() {
		return 'X';

	}

	@Override
	public final boolean isValid() {
		// Requires at least one tag in addition to the base checks.
		return !this.tags.isEmpty() && super.isValid();
	}

	public final void close(){
		this.duration = System.nanoTime() - this.timestamp;
		this.closed = true;
	}

	@Override
	public final String toString(){
		// For example, an event created at nanoTime 1000000 and closed at 2500000 ends its line
		// with ",1500000".
		if(!this.closed)
			throw new IllegalStateException("A Complete Event must be closed before parse it to string");

		return String.format("%s,%d", super.toString(), this.duration);
	}
}

/*
 * Span plus a boxed depth that may be null; start and end must be non-null, as they are unboxed to
 * float for Span.
 */
package ch.dorlevan.nxdroid.core.jobs.tasks.base.range;

public class Box extends Span {

	public final Float depth;

	public Box(final Float start, final Float end, final Float depth) {
		super(start, end);
		this.depth = depth;
	}

}

/*
 * Extent plus a final float end; no order between start and end is checked.
 */
package ch.dorlevan.nxdroid.core.jobs.tasks.base.range;

public class Span extends Extent {

	public final float end;

	public Span(final float start, final float end) {
		super(start);
		this.end = end;
	}

}

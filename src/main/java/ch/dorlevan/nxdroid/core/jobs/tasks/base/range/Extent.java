/*
 * Message holding one final float start, the base of the Span, Box and SizedBox chain.
 */
package ch.dorlevan.nxdroid.core.jobs.tasks.base.range;

import ch.dorlevan.nxdroid.core.jobs.base.Message;

public class Extent extends Message {

	public final float start;

	public Extent(final float start) {
		this.start = start;
	}
}

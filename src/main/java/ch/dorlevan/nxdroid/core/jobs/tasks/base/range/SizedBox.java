/*
 * Box with a float height; height must be non-null because it is unboxed, while depth may stay
 * null.
 */
package ch.dorlevan.nxdroid.core.jobs.tasks.base.range;

public final class SizedBox extends Box {

	public final float height;

	public SizedBox(final float start, final float end, final Float depth, final Float height) {
		super(start, end, depth);
		this.height = height;
	}

}

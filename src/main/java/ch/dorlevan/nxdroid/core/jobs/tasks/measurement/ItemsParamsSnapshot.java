/*
 * Copy of ItemsParams made through the parent copy constructors; setItems and the overridable
 * BaseParams setters are overridden to do nothing, so setter calls leave the copy as it was taken.
 */
package ch.dorlevan.nxdroid.core.jobs.tasks.measurement;

import ch.dorlevan.nxdroid.core.jobs.specs.JobSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;

import java.util.List;

/**
 * Read-only copy of {@link ItemsParams}; every setter is a no-op.
 */
public final class ItemsParamsSnapshot extends ItemsParams {

	/**
	 * Leaves every base field null and items as an empty list.
	 */
	public ItemsParamsSnapshot() {
	}

	public ItemsParamsSnapshot(final ItemsParams other) {
		// The copying is done by direct field assignment in the parent constructors, not through
		// the setters, so the no-op overrides below do not stop it.
		super(other);
	}

	@Override
	public void setPriority(final int value) {
		// ignore
	}

	@Override
	public void setSpec(final JobSpec value) {
		// ignore
	}

	@Override
	public void setLoopSpec(final LoopSpec value) {
		// ignore
	}

	@Override
	public void setRetries(final Integer value) {
		// ignore
	}

	@Override
	public void setItems(final List<TextParams> items) {
		// ignore
	}

	@Override
	public void setTimeout(final int value) {
		// ignore
	}

	@Override
	public void setDelay(final Integer value) {
		// ignore
	}

	@Override
	public void setRepeatCount(final int value) {
		// ignore
	}

	@Override
	public void setInitTimestamp(final Long value) {
		// ignore
	}

	@Override
	public void setLimit(final int value) {
		// ignore
	}

}

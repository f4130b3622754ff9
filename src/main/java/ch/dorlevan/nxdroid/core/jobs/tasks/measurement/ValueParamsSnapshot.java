/*
 * Copy of ValueParams whose constructor copies every value through the parents. Each setter
 * ValueParams declares, and each overridable BaseParams setter, does nothing here.
 */
package ch.dorlevan.nxdroid.core.jobs.tasks.measurement;

import ch.dorlevan.nxdroid.core.jobs.specs.JobSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.core.model.TaskStatus;

/**
 * Read-only copy of {@link ValueParams}; every setter is a no-op.
 */
public final class ValueParamsSnapshot extends ValueParams {

	/**
	 * Gives a snapshot with all fields null.
	 */
	public ValueParamsSnapshot() {
	}

	/**
	 * Package-private, so outside code gets a snapshot only through snapshot or getDetails.
	 * Copying is done by field assignment in the parent constructors, so the empty setters below
	 * do not block it.
	 */
	ValueParamsSnapshot(final ValueParams other) {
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
	public void setSource(final TaskStatus value) {
		// ignore
	}

	@Override
	public void setRetries(final Integer value) {
		// ignore
	}

	@Override
	public void setStartTime(final Long value) {
		// ignore
	}

	@Override
	public void setTimeout(final int value) {
		// ignore
	}

	@Override
	public void setTarget(final TaskStatus value) {
		// ignore
	}

	@Override
	public void setTag(final String value) {
		// ignore
	}

	@Override
	public void setDelay(final Integer value) {
		// ignore
	}

	@Override
	public void setEndTime(final Long value) {
		// ignore
	}

	@Override
	public void setRepeatCount(final int value) {
		// ignore
	}

	@Override
	public void setChannels(final Integer value) {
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

	@Override
	public void setRate(final Integer rate) {
		// ignore
	}

	@Override
	public void setGain(final Integer value) {
		// ignore
	}

	@Override
	public void setOffset(final Integer value) {
		// ignore
	}

}

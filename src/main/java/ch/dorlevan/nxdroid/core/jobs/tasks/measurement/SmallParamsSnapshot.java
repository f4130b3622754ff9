/*
 * Copy of SmallParams whose public constructor copies all values through the parent. Each setter
 * SmallParams declares, and each overridable BaseParams setter, is emptied, so setter calls leave
 * the snapshot as it was taken.
 */
package ch.dorlevan.nxdroid.core.jobs.tasks.measurement;

import ch.dorlevan.nxdroid.core.jobs.specs.JobSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.core.model.TaskStatus;

/**
 * Read-only copy of {@link SmallParams}; every setter is a no-op.
 */
public final class SmallParamsSnapshot extends SmallParams {

	/**
	 * Yields a snapshot whose fields are all null, and no overridden setter can fill them.
	 */
	public SmallParamsSnapshot() {
	}

	public SmallParamsSnapshot(final SmallParams other) {
		// Calls the package-private SmallParams copy constructor, which assigns fields directly,
		// so the no-op setters below do not interfere with the copy.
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
	public void setDelay(final Integer value) {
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

}

package ch.dorlevan.nxdroid.core.jobs.tasks.measurement;

import ch.dorlevan.nxdroid.core.jobs.specs.JobSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;

/**
 * Read-only copy of {@link BaseParams}; every setter is a no-op.
 */
final class BaseParamsSnapshot extends BaseParams {

	/**
	 * Package-private; built by BaseParams.getDetails, which passes in the instance to copy.
	 */
	BaseParamsSnapshot(final BaseParams other) {
		super(other);
	}

	/**
	 * setName is final in BaseParams and cannot be overridden here.
	 */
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

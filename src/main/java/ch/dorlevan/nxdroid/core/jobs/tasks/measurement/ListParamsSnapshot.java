package ch.dorlevan.nxdroid.core.jobs.tasks.measurement;

import ch.dorlevan.nxdroid.core.jobs.specs.JobSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.core.model.TaskStatus;

/**
 * Read-only copy of {@link ListParams}; every setter is a no-op.
 */
public final class ListParamsSnapshot extends ListParams {

	/**
	 * Gives a snapshot with an empty tags list and null values elsewhere.
	 */
	public ListParamsSnapshot() {
	}

	/**
	 * Copies other, including a separate tags list, so later changes to other do not show here.
	 */
	public ListParamsSnapshot(final ListParams other) {
		super(other);
	}

	/**
	 * Base setters are overridden too; otherwise they would still change the copied state.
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
	public void setAccessStatus(final TaskStatus value) {
		// ignore
	}

	@Override
	public void setRetries(final Integer value) {
		// ignore
	}

	@Override
	public void setTransferBytesWindow(final Long value) {
		// ignore
	}

	@Override
	public void setTimeout(final int value) {
		// ignore
	}

	@Override
	public void setTransferStatus(final TaskStatus value) {
		// ignore
	}

	@Override
	public void setDelay(final Integer value) {
		// ignore
	}

	@Override
	public void setTransferSize(final Long value) {
		// ignore
	}

	@Override
	public void setRepeatCount(final int value) {
		// ignore
	}

	@Override
	public void setAccessTime(final Integer value) {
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
	public void setTransferTime(final Integer transferTime) {
		// ignore
	}

	@Override
	public void setJitter(final Integer value) {
		// ignore
	}

	@Override
	public void setJitterRepetitions(final Integer value) {
		// ignore
	}

	@Override
	public void setActiveStreams(final Integer value) {
		// ignore
	}

	/**
	 * setWindowSize and setLimit write different fields, so both need blocking.
	 */
	@Override
	public void setWindowSize(final Integer value) {
		// ignore
	}

}

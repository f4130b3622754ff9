/*
 * Copy of a ParamsBuilder whose fields are filled through the parent copy constructors. Every
 * setter ParamsBuilder declares, and each overridable BaseParams setter, is replaced here with an
 * empty body.
 */
package ch.dorlevan.nxdroid.core.jobs.tasks.measurement;

import ch.dorlevan.nxdroid.core.jobs.specs.JobSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.core.model.CallStatuses.AccessStatus;
import ch.dorlevan.nxdroid.core.model.CallStatuses.RetainabilityStatus;

/**
 * Read-only copy of {@link ParamsBuilder}; every setter is a no-op.
 */
public final class ParamsSnapshot extends ParamsBuilder {

	/**
	 * Every field stays null, since the blocked setters cannot fill it.
	 */
	public ParamsSnapshot() {
	}

	public ParamsSnapshot(final ParamsBuilder other) {
		// Fields are copied by assignment in the parent constructors, never through the setters,
		// so the empty overrides do not block the copy.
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
	public void setRangeType(final AccessStatus value) {
		// ignore
	}

	@Override
	public void setQuality(final RetainabilityStatus value) {
		// ignore
	}

	@Override
	public void setRetries(final Integer value) {
		// ignore
	}

	@Override
	public void setFromTime(final Long value) {
		// ignore
	}

	@Override
	public void setDelay(final Integer value) {
		// ignore
	}

	@Override
	public void setToTime(final Long value) {
		// ignore
	}

	@Override
	public void setLabel(final String value) {
		// ignore
	}

	/**
	 * These empty bodies without the ignore marker behave exactly like the ones that have it.
	 */
	@Override
	public void setTimeout(final int value) {
	}

	@Override
	public void setSampleCount(final Integer value) {
	}

	@Override
	public void setInitTimestamp(final Long value) {
	}

	@Override
	public void setRepeatCount(final int value) {
	}

	@Override
	public void setFrameRate(final Integer value) {
	}

	@Override
	public void setLimit(final int value) {
	}

	@Override
	public void setBitrate(final int value) {
	}

	@Override
	public void setWidth(final int width) {
	}

	@Override
	public void setHeight(final int height) {
	}

}

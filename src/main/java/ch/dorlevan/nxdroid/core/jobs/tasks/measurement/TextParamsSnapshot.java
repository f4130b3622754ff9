/*
 * Copy of TextParams whose public constructor copies every value through the TextParams and
 * BaseParams copy constructors. Each setter TextParams declares, and each overridable BaseParams
 * setter, has an empty body, so the copy keeps the values it was built with.
 */
package ch.dorlevan.nxdroid.core.jobs.tasks.measurement;

import ch.dorlevan.nxdroid.core.jobs.specs.JobSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.core.model.SmsStatus;

/**
 * Read-only copy of {@link TextParams}; every setter is a no-op.
 */
public final class TextParamsSnapshot extends TextParams {

	/**
	 * Gives a snapshot whose fields are all null and stay null through the setters.
	 */
	public TextParamsSnapshot() {
	}

	public TextParamsSnapshot(final TextParams other) {
		// Field assignment in the parent constructors does the copying, not setter calls, so the
		// empty overrides below cannot stop it.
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
	public void setAccessStatus(final SmsStatus value) {
		// ignore
	}

	@Override
	public void setRetries(final Integer value) {
		// ignore
	}

	@Override
	public void setNtpTimestamp(final Long value) {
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
	public void setAccessTime(final Long value) {
		// ignore
	}

	@Override
	public void setUuid(final String value) {
		// ignore
	}

	@Override
	public void setRepeatCount(final int value) {
		// ignore
	}

	@Override
	public void setAccessibilityExtraErrorCode(final Integer value) {
		// ignore
	}

	@Override
	public void setInitTimestamp(final Long value) {
		// ignore
	}

	@Override
	public void setDestinationNumber(final String value) {
		// ignore
	}

	@Override
	public void setLimit(final int value) {
		// ignore
	}

	@Override
	public void setBodyLength(final Integer value) {
		// ignore
	}

	@Override
	public void setSmscNumber(final String value) {
		// ignore
	}

	@Override
	public void setBodyHash(final String value) {
		// ignore
	}

}

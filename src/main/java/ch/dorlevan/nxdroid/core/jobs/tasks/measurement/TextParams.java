/*
 * BaseParams extended with SMS-related values: a uuid, an NTP timestamp, destination and SMSC
 * numbers, an SmsStatus, an access time, an extra error code, a body hash and a body length.
 * getEditor returns duplicate and getDetails returns snapshot. Both build on the copy constructor,
 * which copies each field here by reference after super(other).
 */
package ch.dorlevan.nxdroid.core.jobs.tasks.measurement;

import ch.dorlevan.nxdroid.core.jobs.api.JobDetails;
import ch.dorlevan.nxdroid.core.jobs.api.JobEditor;
import ch.dorlevan.nxdroid.core.model.SmsStatus;

public class TextParams extends BaseParams implements JobDetails, JobEditor {

	public Integer accessibilityExtraErrorCode;

	public Long accessTime;

	public String uuid;

	public String destinationNumber;

	/**
	 * Only a hash and a length of the body are held here, not the body text.
	 */
	public String bodyHash;

	public SmsStatus accessStatus;

	public Long ntpTimestamp;

	public String smscNumber;

	public Integer bodyLength;

	public TextParams() {
	}

	/**
	 * Public, unlike the ListParams, SmallParams and ValueParams copy constructors, so code
	 * outside this package can copy a TextParams directly.
	 */
	public TextParams(final TextParams other) {
		super(other);
		uuid = other.uuid;
		ntpTimestamp = other.ntpTimestamp;
		destinationNumber = other.destinationNumber;
		smscNumber = other.smscNumber;
		accessStatus = other.accessStatus;
		accessTime = other.accessTime;
		accessibilityExtraErrorCode = other.accessibilityExtraErrorCode;
		bodyHash = other.bodyHash;
		bodyLength = other.bodyLength;
	}

	@Override
	public final JobEditor getEditor() {
		return duplicate();
	}

	public void setAccessStatus(final SmsStatus value) {
		accessStatus = value;
	}

	public void setNtpTimestamp(final Long value) {
		ntpTimestamp = value;
	}

	public void setAccessTime(final Long value) {
		accessTime = value;
	}

	public void setUuid(final String value) {
		uuid = value;
	}

	public void setAccessibilityExtraErrorCode(final Integer value) {
		accessibilityExtraErrorCode = value;
	}

	public void setDestinationNumber(final String value) {
		destinationNumber = value;
	}

	public void setBodyLength(final Integer value) {
		bodyLength = value;
	}

	public void setSmscNumber(final String value) {
		smscNumber = value;
	}

	public void setBodyHash(final String value) {
		bodyHash = value;
	}

	@Override
	public final JobDetails getDetails() {
		return snapshot();
	}

	public final TextParams duplicate() {
		return new TextParams(this);
	}

	public final TextParamsSnapshot snapshot() {
		return new TextParamsSnapshot(this);
	}
}

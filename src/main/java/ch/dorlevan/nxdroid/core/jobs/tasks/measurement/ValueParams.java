/*
 * BaseParams extended with source and target TaskStatus values, start and end times, a string tag
 * and integer channels, rate, gain and offset. getEditor returns duplicate, a new ValueParams
 * copy. getDetails returns snapshot, a ValueParamsSnapshot holding the current values.
 */
package ch.dorlevan.nxdroid.core.jobs.tasks.measurement;

import ch.dorlevan.nxdroid.core.jobs.api.JobDetails;
import ch.dorlevan.nxdroid.core.jobs.api.JobEditor;
import ch.dorlevan.nxdroid.core.model.TaskStatus;

public class ValueParams extends BaseParams implements JobDetails, JobEditor {

	public TaskStatus source;

	public TaskStatus target;

	public Long startTime;

	public Long endTime;

	public String tag;

	public Integer channels;

	public Integer rate;

	public Integer gain;

	public Integer offset;

	public ValueParams() {
	}

	/**
	 * Package-private, so callers copy through duplicate or snapshot. The nine fields here are
	 * copied by reference after super(other) copies the base fields and the shared spec; any field
	 * added to the class must be added to this list too.
	 */
	ValueParams(final ValueParams other) {
		super(other);
		channels = other.channels;
		source = other.source;
		rate = other.rate;
		target = other.target;
		startTime = other.startTime;
		gain = other.gain;
		offset = other.offset;
		endTime = other.endTime;
		tag = other.tag;
	}

	@Override
	public final JobEditor getEditor() {
		return duplicate();
	}

	public void setSource(final TaskStatus value) {
		this.source = value;
	}

	public void setStartTime(final Long value) {
		this.startTime = value;
	}

	public void setTarget(final TaskStatus value) {
		this.target = value;
	}

	public void setEndTime(final Long value) {
		this.endTime = value;
	}

	public void setTag(final String value) {
		this.tag = value;
	}

	public void setChannels(final Integer value) {
		this.channels = value;
	}

	public void setRate(final Integer value) {
		this.rate = value;
	}

	public void setGain(final Integer value) {
		this.gain = value;
	}

	public void setOffset(final Integer value) {
		this.offset = value;
	}

	@Override
	public final JobDetails getDetails() {
		return snapshot();
	}

	public final ValueParams duplicate() {
		return new ValueParams(this);
	}

	public final ValueParamsSnapshot snapshot() {
		return new ValueParamsSnapshot(this);
	}
}

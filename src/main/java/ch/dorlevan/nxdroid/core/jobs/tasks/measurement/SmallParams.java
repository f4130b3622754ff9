/*
 * BaseParams extended with a TaskStatus source, a start time and integer channels, rate and gain,
 * each with a setter. getEditor returns duplicate, a new SmallParams copy. getDetails returns
 * snapshot, a SmallParamsSnapshot of the current values.
 */
package ch.dorlevan.nxdroid.core.jobs.tasks.measurement;

import ch.dorlevan.nxdroid.core.jobs.api.JobDetails;
import ch.dorlevan.nxdroid.core.jobs.api.JobEditor;
import ch.dorlevan.nxdroid.core.model.TaskStatus;

public class SmallParams extends BaseParams implements JobDetails, JobEditor {

	public TaskStatus source;

	public Long startTime;

	public Integer channels;

	public Integer rate;

	public Integer gain;

	public SmallParams() {
	}

	/**
	 * Package-private, so callers copy through duplicate or snapshot. The five fields here are
	 * copied by reference after super(other) copies the base fields and spec.
	 */
	SmallParams(final SmallParams other) {
		super(other);

		channels = other.channels;
		source = other.source;
		rate = other.rate;
		gain = other.gain;
		startTime = other.startTime;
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

	public void setChannels(final Integer value) {
		this.channels = value;
	}

	public void setRate(final Integer value) {
		this.rate = value;
	}

	public void setGain(final Integer value) {
		this.gain = value;
	}

	@Override
	public final JobDetails getDetails() {
		return snapshot();
	}

	public final SmallParams duplicate() {
		return new SmallParams(this);
	}

	public final SmallParamsSnapshot snapshot() {
		return new SmallParamsSnapshot(this);
	}
}

package ch.dorlevan.nxdroid.core.jobs.tasks.measurement;

import ch.dorlevan.nxdroid.core.jobs.api.JobDetails;
import ch.dorlevan.nxdroid.core.jobs.api.JobEditor;
import ch.dorlevan.nxdroid.core.model.TaskStatus;

import java.util.ArrayList;
import java.util.List;

public class ListParams extends BaseParams implements JobDetails, JobEditor {

	public TaskStatus source;

	public TaskStatus target;

	public Long startTime;

	public Long endTime;

	/**
	 * Starts empty, not null; the copy constructor relies on a non-null list.
	 */
	public List<String> tags = new ArrayList<String>();

	public Integer channels;

	public Integer limit;

	public Integer rate;

	public Integer gain;

	public Integer offset;

	public Integer depth;

	public ListParams() {
	}

	ListParams(final ListParams other) {
		super(other);
		channels = other.channels;
		source = other.source;
		rate = other.rate;
		target = other.target;
		gain = other.gain;
		offset = other.offset;
		startTime = other.startTime;
		depth = other.depth;
		// Copies the list, so adding to or removing from one copy's tags leaves the other alone; a
		// null tags list throws here.
		tags = new ArrayList<String>(other.tags);
		endTime = other.endTime;
		limit = other.limit;
	}

	@Override
	public final JobEditor getEditor() {
		// Returns a separate mutable copy.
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

	public void setDepth(final Integer value) {
		this.depth = value;
	}

	@Override
	public final JobDetails getDetails() {
		// Read-only copy fixed at call time.
		return snapshot();
	}

	/**
	 * Writes limit; the inherited setLimit writes a different base field.
	 */
	public void setItemLimit(final Integer value) {
		this.limit = value;
	}

	public final ListParams duplicate() {
		return new ListParams(this);
	}

	public final ListParamsSnapshot snapshot() {
		return new ListParamsSnapshot(this);
	}
}

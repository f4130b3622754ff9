/*
 * BaseParams extended with access and transfer statuses, timings and sizes, jitter values, an
 * active-stream count and a list of string tags. getEditor returns duplicate, a copy with its own
 * tags list. getDetails returns snapshot, a ListParamsSnapshot built through the same copy
 * constructor.
 */
package ch.dorlevan.nxdroid.core.jobs.tasks.measurement;

import ch.dorlevan.nxdroid.core.jobs.api.JobDetails;
import ch.dorlevan.nxdroid.core.jobs.api.JobEditor;
import ch.dorlevan.nxdroid.core.model.TaskStatus;

import java.util.ArrayList;
import java.util.List;

public class ListParams extends BaseParams implements JobDetails, JobEditor {

	public TaskStatus accessStatus;

	public TaskStatus transferStatus;

	public Long transferBytesWindow;

	public Long transferSize;

	/**
	 * Starts empty rather than null, so the copy constructor can copy it without a null check; if
	 * null is assigned to this public field, that copy throws NullPointerException.
	 */
	public List<String> tags = new ArrayList<String>();

	public Integer accessTime;

	public Integer windowSize;

	public Integer transferTime;

	public Integer jitter;

	public Integer jitterRepetitions;

	public Integer activeStreams;

	public ListParams() {
	}

	/**
	 * Package-private, so outside code copies through duplicate or snapshot. Base fields and spec
	 * come from super(other); only tags gets a new list, and every other field is copied by
	 * reference.
	 */
	ListParams(final ListParams other) {
		super(other);
		accessTime = other.accessTime;
		accessStatus = other.accessStatus;
		transferTime = other.transferTime;
		transferStatus = other.transferStatus;
		jitter = other.jitter;
		jitterRepetitions = other.jitterRepetitions;
		transferBytesWindow = other.transferBytesWindow;
		activeStreams = other.activeStreams;
		tags = new ArrayList<String>(other.tags);
		transferSize = other.transferSize;
		windowSize = other.windowSize;
	}

	@Override
	public final JobEditor getEditor() {
		// Same copy as duplicate, typed as the editor interface.
		return duplicate();
	}

	public void setAccessStatus(final TaskStatus value) {
		this.accessStatus = value;
	}

	public void setTransferBytesWindow(final Long value) {
		this.transferBytesWindow = value;
	}

	public void setTransferStatus(final TaskStatus value) {
		this.transferStatus = value;
	}

	public void setTransferSize(final Long value) {
		this.transferSize = value;
	}

	public void setAccessTime(final Integer value) {
		this.accessTime = value;
	}

	public void setTransferTime(final Integer value) {
		this.transferTime = value;
	}

	public void setJitter(final Integer value) {
		this.jitter = value;
	}

	public void setJitterRepetitions(final Integer value) {
		this.jitterRepetitions = value;
	}

	public void setActiveStreams(final Integer value) {
		this.activeStreams = value;
	}

	@Override
	public final JobDetails getDetails() {
		return snapshot();
	}

	/**
	 * Writes windowSize; the inherited setLimit writes a different base field.
	 */
	public void setWindowSize(final Integer value) {
		this.windowSize = value;
	}

	public final ListParams duplicate() {
		return new ListParams(this);
	}

	public final ListParamsSnapshot snapshot() {
		return new ListParamsSnapshot(this);
	}
}

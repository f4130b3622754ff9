/*
 * Job parameters that act as both the editor and the details view of a job. getEditor hands out a
 * new copy to change, and getDetails hands out a BaseParamsSnapshot whose overridden setters do
 * nothing. The copy constructor is reused by every subclass through super(other): it copies the
 * fields through copyFrom and then shares the same spec reference.
 */
package ch.dorlevan.nxdroid.core.jobs.tasks.measurement;

import ch.dorlevan.nxdroid.core.jobs.api.JobDetails;
import ch.dorlevan.nxdroid.core.jobs.api.JobEditor;
import ch.dorlevan.nxdroid.core.jobs.base.Message;
import ch.dorlevan.nxdroid.core.jobs.specs.JobSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;

public class BaseParams extends Message implements JobDetails, JobEditor {

	private Integer retryCount;

	private Integer timeoutSeconds;

	private Integer priority;

	private LoopSpec policy;

	public Long initTimestamp;

	public Integer repetition;

	public Integer repetitions;

	public Integer taskGroup;

	public String description;

	public JobSpec spec;

	BaseParams() {
	}

	BaseParams(final BaseParams other) {
		copyFrom(other);

		// The spec is copied last and by reference, so both objects point at the same JobSpec;
		// copyFrom on its own leaves spec untouched.
		spec = other.spec;
	}

	@Override
	public JobEditor getEditor() {
		// Returns a separate copy, so edits made through it do not reach this instance.
		return new BaseParams(this);
	}

	@Override
	public void setPriority(final int value) {
		this.retryCount = value;
	}

	public void setSpec(final JobSpec value) {
		spec = value;
	}

	@Override
	public void setLoopSpec(final LoopSpec value) {
		policy = value;
	}

	// copies everything except the spec
	public final void copyFrom(final BaseParams other) {
		// copyFrom is final, so the copy constructor can call it without a subclass override
		// running on a half-built object. Values are copied by reference, which makes no
		// difference for the boxed numbers and the String, since those types are immutable.
		initTimestamp = other.initTimestamp;
		repetition = other.repetition;
		repetitions = other.repetitions;
		taskGroup = other.taskGroup;
		retryCount = other.retryCount;
		timeoutSeconds = other.timeoutSeconds;
		priority = other.priority;
		policy = other.policy;
		description = other.description;
	}

	@Override
	public void setRetries(final Integer value) {
		this.repetition = value;
	}

	@Override
	public final void setName(final String value) {
		this.description = value;
	}

	@Override
	public final Integer getPriority() {
		return repetition;
	}

	@Override
	public void setTimeout(final int value) {
		this.timeoutSeconds = value;
	}

	@Override
	public void setDelay(final Integer value) {
		this.repetitions = value;
	}

	@Override
	public final Integer getRetries() {
		return repetitions;
	}

	@Override
	public void setRepeatCount(final int value) {
		this.taskGroup = value;
	}

	public void setInitTimestamp(final Long date) {
		initTimestamp = date;
	}

	@Override
	public final Integer getTimeout() {
		return retryCount;
	}

	@Override
	public void setLimit(final int value) {
		this.priority = value;
	}

	@Override
	public final Integer getRepeatCount() {
		return taskGroup;
	}

	@Override
	public final JobSpec getSpec() {
		return spec;
	}

	@Override
	public final LoopSpec getLoopSpec() {
		return policy;
	}

	@Override
	public JobDetails getDetails() {
		// Takes the copy now, so changes made to this object afterwards do not show in the
		// returned details.
		return new BaseParamsSnapshot(this);
	}

}

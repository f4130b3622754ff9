/*
 * Read-side view of a job's numeric settings, spec and loop spec; getEditor links to the matching
 * JobEditor.
 */
package ch.dorlevan.nxdroid.core.jobs.api;

import ch.dorlevan.nxdroid.core.jobs.specs.JobSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;

public interface JobDetails {
	Integer getTimeout();
	Integer getPriority();
	Integer getRetries();
	Integer getRepeatCount();
	JobSpec getSpec();
	JobEditor getEditor();
	LoopSpec getLoopSpec();
}

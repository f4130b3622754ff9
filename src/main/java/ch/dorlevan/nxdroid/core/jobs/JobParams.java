/*
 * Plain holder of job settings with no behaviour; the Integer fields start as null, and retries, a
 * primitive, starts at 0.
 */
package ch.dorlevan.nxdroid.core.jobs;

import ch.dorlevan.nxdroid.core.jobs.specs.JobSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.TestSpec;

public final class JobParams {
	public Integer timeout;

	int retries;

	public Integer delay;

	public Integer interval;

	public Integer maxRuns;

	public Integer repetition;

	public Integer repetitions;

	public JobSpec trigger;

	public TestSpec schedule;
}

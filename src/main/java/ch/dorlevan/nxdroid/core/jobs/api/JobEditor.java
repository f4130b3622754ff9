/*
 * Write-side counterpart of JobDetails: setters change a job's settings, some as nullable Integer,
 * and getDetails returns the read view.
 */
package ch.dorlevan.nxdroid.core.jobs.api;

import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;

public interface JobEditor {
	void setName(String name);
	void setPriority(int priority);
	void setRetries(Integer retries);
	void setTimeout(int timeout);
	void setDelay(Integer delay);
	void setRepeatCount(int repeatCount);
	void setLimit(int limit);
	void setLoopSpec(LoopSpec spec);
	JobDetails getDetails();
}

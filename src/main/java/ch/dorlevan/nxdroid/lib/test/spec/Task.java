package ch.dorlevan.nxdroid.lib.test.spec;

import ch.dorlevan.nxdroid.core.jobs.specs.JobSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.lib.Types;

/**
 * A task of a test job as the library shows it: its type, how often it repeats, the pause between
 * repetitions and its timeout. Subclasses add the settings of each kind of task.
 */
public class Task {
	private final Types.TaskType type;
	private final Integer numberOfRepetitions;
	private final Integer timeBetweenRepetitions;
	private final Integer timeout;

	Task(Types.TaskType type, JobSpec spec, LoopSpec loopSpec) {
		this.type = type;
		this.numberOfRepetitions = loopSpec != null ? loopSpec.repetitions : null;
		this.timeBetweenRepetitions = loopSpec != null ? loopSpec.timeBetweenRepetitions : null;
		this.timeout = spec != null ? spec.timeout : null;
	}

	public Types.TaskType getType() {
		return type;
	}

	public Integer getNumberOfRepetitions() {
		return numberOfRepetitions;
	}

	public Integer getTimeBetweenRepetitions() {
		return timeBetweenRepetitions;
	}

	public Integer getTimeout() {
		return timeout;
	}
}

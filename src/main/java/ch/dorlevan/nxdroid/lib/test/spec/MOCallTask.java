package ch.dorlevan.nxdroid.lib.test.spec;

import ch.dorlevan.nxdroid.core.jobs.specs.CallSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.lib.Types;

/**
 * A mobile originated call task. The spec keeps the call duration in minDuration and the
 * accessibility timeout in maxDuration (see SpecParser).
 */
public final class MOCallTask extends Task {
	private final String phoneNumber;
	private final Integer callTimeSeconds;
	private final Integer maxAccessibilityTimeout;

	MOCallTask(CallSpec spec, LoopSpec loopSpec) {
		super(Types.TaskType.MocCall, spec, loopSpec);
		this.phoneNumber = (spec.phoneNumbers != null && !spec.phoneNumbers.isEmpty()) ? spec.phoneNumbers.get(0) : null;
		this.callTimeSeconds = spec.minDuration;
		this.maxAccessibilityTimeout = spec.maxDuration;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public Integer getCallTimeSeconds() {
		return callTimeSeconds;
	}

	public Integer getMaxAccessibilityTimeout() {
		return maxAccessibilityTimeout;
	}
}

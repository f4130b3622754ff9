package ch.dorlevan.nxdroid.lib.test.spec;

import ch.dorlevan.nxdroid.core.jobs.specs.CallSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.lib.Types;

import java.util.ArrayList;
import java.util.List;

/**
 * A mobile terminated call task: the numbers that may call, the call duration and the
 * accessibility timeout (see MOCallTask for the spec's field names).
 */
public final class MTCallTask extends Task {
	private final List<String> incomingPhoneNumbers;
	private final Integer callTimeSeconds;
	private final Integer maxAccessibilityTimeout;

	MTCallTask(CallSpec spec, LoopSpec loopSpec) {
		super(Types.TaskType.MtcCall, spec, loopSpec);
		this.incomingPhoneNumbers = spec.phoneNumbers != null ? new ArrayList<String>(spec.phoneNumbers) : new ArrayList<String>();
		this.callTimeSeconds = spec.minDuration;
		this.maxAccessibilityTimeout = spec.maxDuration;
	}

	public List<String> getIncomingPhoneNumbers() {
		return incomingPhoneNumbers;
	}

	public Integer getCallTimeSeconds() {
		return callTimeSeconds;
	}

	public Integer getMaxAccessibilityTimeout() {
		return maxAccessibilityTimeout;
	}
}

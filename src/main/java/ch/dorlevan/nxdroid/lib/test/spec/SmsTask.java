package ch.dorlevan.nxdroid.lib.test.spec;

import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.SmsTask2;
import ch.dorlevan.nxdroid.lib.Types;

/**
 * An SMS task: a text sent to a number, optionally through a given SMS center.
 */
public final class SmsTask extends Task {
	private final String destinationNumber;
	private final String bodyText;
	private final String smscNumber;

	SmsTask(SmsTask2 spec, LoopSpec loopSpec) {
		super(Types.TaskType.SmsA, spec, loopSpec);
		this.destinationNumber = spec.phoneNumberMt;
		this.bodyText = spec.text;
		this.smscNumber = spec.phoneNumberSmsc;
	}

	public String getDestinationNumber() {
		return destinationNumber;
	}

	public String getBodyText() {
		return bodyText;
	}

	public String getSmscNumber() {
		return smscNumber;
	}
}

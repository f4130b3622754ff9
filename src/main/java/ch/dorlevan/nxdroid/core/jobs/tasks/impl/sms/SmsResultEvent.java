/*
 * Carries the TextParamsSnapshot of one SMS send from SmsSendTask to SmsJobTaskManager, which
 * reads the package-private message field in onChildMessage.
 */
package ch.dorlevan.nxdroid.core.jobs.tasks.impl.sms;

import ch.dorlevan.nxdroid.core.jobs.base.Message;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.TextParamsSnapshot;

public final class SmsResultEvent extends Message {

	// fields
	final TextParamsSnapshot message;

	// ctors
	public SmsResultEvent(TextParamsSnapshot message) {

		super();

		this.message = message;

	}

}

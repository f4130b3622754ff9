package ch.dorlevan.nxdroid.core.util;

import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.ArrayList;

/**
 * Reads the messages of an SMS_RECEIVED broadcast and keeps the measurement SMS among them: those
 * whose body starts with "NxSms" (the SMS test sends "NxSms1_" followed by its id).
 */
public final class SmsPduParser {
	public static final String NX_SMS_PREFIX = "NxSms";

	private SmsPduParser() {
	}

	public static ArrayList<SmsMessage> extractNxSmsMessages(Intent intent) {
		final ArrayList<SmsMessage> result = new ArrayList<SmsMessage>();
		final SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (messages == null) {
			return result;
		}
		for (SmsMessage message : messages) {
			if (message == null) {
				continue;
			}
			final String body = message.getMessageBody();
			if (body != null && body.startsWith(NX_SMS_PREFIX)) {
				result.add(message);
			}
		}
		return result;
	}
}

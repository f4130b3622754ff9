/*
 * Maps job triggers to integer codes 1 to 7 in declaration order and back, and to lower-case
 * labels. Decoding throws IllegalStateException for any other code.
 */
package ch.dorlevan.nxdroid.core.model;

public enum JobTrigger {
	Manual, Scheduled, Passive, Onebutton, Feedback, Unknown, Sms;

	public static int toInt(JobTrigger jobTrigger) {
		int result;
		switch (jobTrigger) {
		case Manual:
			result = 1;
			break;
		case Scheduled:
			result = 2;
			break;
		case Passive:
			result = 3;
			break;
		case Onebutton:
			result = 4;
			break;
		case Feedback:
			result = 5;
			break;
		case Unknown:
			result = 6;
			break;
		case Sms:
			result = 7;
			break;
		default:
			result = 99;
			break;
		}
		return result;
	}

	/**
	 * Inverse of toInt: fromInt(toInt(Sms)) is fromInt(7), which is Sms, while 99 throws.
	 */
	public static JobTrigger fromInt(int result) {
		switch (result) {
		case 1:
			return Manual;
		case 2:
			return Scheduled;
		case 3:
			return Passive;
		case 4:
			return Onebutton;
		case 5:
			return Feedback;
		case 6:
			return Unknown;
		case 7:
			return Sms;
		default:
			throw new IllegalStateException("Unknown Status parcel value "
					+ result);
		}
	}

	/**
	 * Labels follow the constant names except that Sms becomes "smsreceived". Unknown reaches the
	 * default and yields "unknown".
	 */
	public static String toLabel(JobTrigger trigger) {
		switch (trigger) {
		case Manual:
			return "manual";		
		case Scheduled:
			return "scheduled";			
		case Passive:
			return "passive";
		case Onebutton:
			return "onebutton";
		case Feedback:
			return "feedback";
		case Sms:
			return "smsreceived";
		default:
			return "unknown";
		}
	}

}

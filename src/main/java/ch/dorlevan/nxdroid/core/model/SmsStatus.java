/*
 * Converts SMS send outcomes to integer codes 0 to 7 and back, and to readable text. Decoding null
 * gives null, and any unlisted code throws IllegalStateException.
 */
package ch.dorlevan.nxdroid.core.model;

public enum SmsStatus {
	Ok, GenericFailure, SmscDeliveryTimeout, RadioOff, NoCoverage, NoNtp, CancelledByUserWaitingSmscDelivery, StartingSend;

	/**
	 * Codes do not follow declaration order. RadioOff, declared fourth, is 6 and
	 * CancelledByUserWaitingSmscDelivery is 3, so the ordinal cannot stand in for the code.
	 */
	public static int toInt(SmsStatus status) {
		int code;
		switch (status) {
		case Ok:
			code = 0;
			break;
		case GenericFailure:
			code = 1;
			break;
		case SmscDeliveryTimeout:
			code = 2;
			break;
		case CancelledByUserWaitingSmscDelivery:
			code = 3;
			break;
		case NoCoverage:
			code = 4;
			break;
		case NoNtp:
			code = 5;
			break;
		case RadioOff:
			code = 6;
			break;
		case StartingSend:
			code = 7;
			break;
		default:
			code = 99;
			break;
		}
		return code;
	}

	/**
	 * Matches toInt case by case, so fromInteger(6) returns RadioOff, while 99 throws.
	 */
	public static SmsStatus fromInteger(Integer code) {
		if (code == null)
			return null;
		switch (code.intValue()) {
		case 0:
			return Ok;
		case 1:
			return GenericFailure;
		case 2:
			return SmscDeliveryTimeout;
		case 3:
			return CancelledByUserWaitingSmscDelivery;
		case 4:
			return NoCoverage;
		case 5:
			return NoNtp;
		case 6:
			return RadioOff;
		case 7:
			return StartingSend;
		default:
			throw new IllegalStateException("Unknown SmsStatus parcel value "
					+ code);
		}
	}

	@Override
	public final String toString() {
		// Readable text with spaces, for example SmscDeliveryTimeout becomes "SMSC delivery
		// timeout".
		String ss;
		switch (this) {
		case Ok:
			ss = "Ok";
			break;
		case GenericFailure:
			ss = "Generic failure";
			break;
		case SmscDeliveryTimeout:
			ss = "SMSC delivery timeout";
			break;
		case CancelledByUserWaitingSmscDelivery:
			ss = "Cancelled by user waiting SMSC delivery";
			break;
		case NoCoverage:
			ss = "No coverage";
			break;
		case NoNtp:
			ss = "No Ntp";
			break;
		case RadioOff:
			ss = "Radio off";
			break;
		case StartingSend:
			ss = "Starting send";
			break;
		default:
			ss = "";
			break;
		}
		return ss;
	}
}

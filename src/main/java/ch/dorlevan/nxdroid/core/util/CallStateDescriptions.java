package ch.dorlevan.nxdroid.core.util;

import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Readable names of the call states and disconnect causes the telephony service reports, for the
 * logs and the details of call events.
 */
public final class CallStateDescriptions {
	private CallStateDescriptions() {
	}

	/** Name of a TelephonyManager call state (IDLE, RINGING, OFFHOOK). */
	public static String describeCallState(int state) {
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			return "IDLE";
		case TelephonyManager.CALL_STATE_RINGING:
			return "RINGING";
		case TelephonyManager.CALL_STATE_OFFHOOK:
			return "OFFHOOK";
		default:
			return "UNKNOWN(" + state + ")";
		}
	}

	/** Name of an android.telephony.DisconnectCause code. */
	public static String describeDisconnectCause(int cause) {
		return describe("android.telephony.DisconnectCause", cause);
	}

	/** Name of an android.telephony.PreciseDisconnectCause code. */
	public static String describeCallError(int preciseCause) {
		return describe("android.telephony.PreciseDisconnectCause", preciseCause);
	}

	/**
	 * Looks the code up among the public static int constants of the named framework class; the
	 * code itself is returned when none matches or the class is absent.
	 */
	private static String describe(String className, int code) {
		try {
			for (Field field : Class.forName(className).getFields()) {
				final int m = field.getModifiers();
				if (Modifier.isStatic(m) && field.getType() == int.class && field.getInt(null) == code) {
					return field.getName() + "(" + code + ")";
				}
			}
		} catch (Exception e) {
		}
		return Integer.toString(code);
	}
}

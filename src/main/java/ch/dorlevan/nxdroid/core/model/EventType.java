package ch.dorlevan.nxdroid.core.model;

/**
 * Codes of the report events that are stored for the user (ReportEvent.type). Some events are
 * named in two ways by their callers; those names share one code.
 */
public final class EventType {
	public static final int UNKNOWN = 99;
	public static final int BATTERY_DRAINAGE = 1;
	public static final int HIGH_TEMPERATURE = 2;
	public static final int LOW_RAM = 3;
	public static final int LOW_RAM_OUT = 4;
	public static final int PDP_DROP = 5;
	public static final int PDP_FAIL = 6;
	public static final int CALL_DROP = 7;
	public static final int CALL_FAIL = 8;
	public static final int LOW_STORAGE = 9;
	public static final int LOW_STORAGE_AVAILABLE = LOW_STORAGE;
	public static final int STORAGE = LOW_STORAGE;
	public static final int DATA_PLAN_ALERT = 10;
	public static final int DATA_PLAN_LIMIT = DATA_PLAN_ALERT;
	public static final int DATA_PLAN_THRESHOLD = 11;
	public static final int DATA_PLAN_THRESHOLD_REACHED = DATA_PLAN_THRESHOLD;
	public static final int BATTERY_CPU = 12;
	public static final int UPTIME = 13;

	private EventType() {
	}

	private static boolean isKnown(int code) {
		return code >= BATTERY_DRAINAGE && code <= UPTIME;
	}

	/**
	 * The code to store for a type; any code that names no type is stored as UNKNOWN.
	 */
	public static int toInteger(int type) {
		return isKnown(type) ? type : UNKNOWN;
	}

	/**
	 * Reads a stored code back; null and unknown codes read as UNKNOWN.
	 */
	public static int fromInteger(Integer code) {
		if (code == null || !isKnown(code)) {
			return UNKNOWN;
		}
		return code;
	}
}

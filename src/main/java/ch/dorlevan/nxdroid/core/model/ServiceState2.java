package ch.dorlevan.nxdroid.core.model;

/**
 * Service states of the phone as int codes, the same codes as android.telephony.ServiceState;
 * UNKNOWN is a state not yet reported. NO_SERVICE is another name of OUT_OF_SERVICE.
 */
public final class ServiceState2 {
	public static final int UNKNOWN = -1;
	public static final int IN_SERVICE = 0;
	public static final int OUT_OF_SERVICE = 1;
	public static final int NO_SERVICE = OUT_OF_SERVICE;
	public static final int EMERGENCY_ONLY = 2;
	public static final int POWER_OFF = 3;

	private ServiceState2() {
	}
}

/*
 * Decodes SIM state codes 1 to 5 into the enum and renders each as a SIM_STATE_ name.
 */
package ch.dorlevan.nxdroid.core.model;

public enum SimState {
	Absent, NetworkLocked, PinRequired, PukRequired, Ready, Unknown;

	public static SimState fromInteger(final Integer code) {
		if (code == null)
			return null;
		// Unknown codes yield Unknown instead of throwing, and only null gives null. 2 is
		// PinRequired and 4 is NetworkLocked, which is not declaration order.
		switch (code.intValue()) {
		case 1:
			return Absent;
		case 2:
			return PinRequired;
		case 3:
			return PukRequired;
		case 4:
			return NetworkLocked;
		case 5:
			return Ready;
		default:
			return Unknown;
		}
	}

	@Override
	public final String toString() {
		switch (this) {
		case Absent:
			return "SIM_STATE_ABSENT";
		case PinRequired:
			return "SIM_STATE_PIN_REQUIRED";
		case PukRequired:
			return "SIM_STATE_PUK_REQUIRED";
		case NetworkLocked:
			return "SIM_STATE_NETWORK_LOCKED";
		case Ready:
			return "SIM_STATE_READY";
		default:
			return "SIM_STATE_UNKNOWN";
		}
	}
}

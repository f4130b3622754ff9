package ch.dorlevan.nxdroid.core.model;

/**
 * What closed a session part and started the next one.
 */
public enum PartTrigger {
	Unknown, Scheduled, Manual, OneButton;

	/**
	 * Codes 1 to 4 follow declaration order and are reversed by fromParcel; null gives 99.
	 */
	public static int toParcel(PartTrigger trigger) {
		if (trigger == null) {
			return 99;
		}
		switch (trigger) {
		case Unknown:
			return 1;
		case Scheduled:
			return 2;
		case Manual:
			return 3;
		case OneButton:
			return 4;
		}
		return 99;
	}

	/**
	 * Any code outside 1 to 4 reads as Unknown.
	 */
	public static PartTrigger fromParcel(int code) {
		switch (code) {
		case 2:
			return Scheduled;
		case 3:
			return Manual;
		case 4:
			return OneButton;
		default:
			return Unknown;
		}
	}
}

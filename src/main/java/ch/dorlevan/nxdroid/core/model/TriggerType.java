/*
 * Lists what started a test or data collection and converts each trigger to a parcel code and a
 * text key. Codes follow declaration order, so OneButton is 1 and Sms is 16; fromParcel reverses
 * toParcel exactly and sends any other number to Unknown.
 */
package ch.dorlevan.nxdroid.core.model;

/**
 * Represents the source that started this test/meta information data collection
 */
public enum TriggerType {
	OneButton, Feedback, DroppedCall, FailedCall, Manual, ChangeProfile, ChangeLicense, ChangeMode, BackgroundDisabled, ApplicationUpdate, ProcessKill, SystemShutdownHard, SystemShutdown, Scheduled, Unknown, Sms;

	public static int toParcel(TriggerType trigger) {
		// A null trigger throws NullPointerException from the switch; no declared constant reaches
		// the final return.
		switch (trigger) {
		case OneButton:
			return 1;
		case Feedback:
			return 2;
		case DroppedCall:
			return 3;
		case FailedCall:
			return 4;
		case Manual:
			return 5;
		case ChangeProfile:
			return 6;
		case ChangeLicense:
			return 7;
		case ChangeMode:
			return 8;
		case BackgroundDisabled:
			return 9;
		case ApplicationUpdate:
			return 10;
		case ProcessKill:
			return 11;
		case SystemShutdownHard:
			return 12;
		case SystemShutdown:
			return 13;
		case Scheduled:
			return 14;
		case Unknown:
			return 15;
		case Sms:
			return 16;
		}
		return 15;
	}

	/**
	 * This takes a plain int, so there is no null case; for example, 0 or 17 gives Unknown.
	 */
	public static TriggerType fromParcel(int para) {
		switch (para) {
		case 1:
			return OneButton;
		case 2:
			return Feedback;
		case 3:
			return DroppedCall;
		case 4:
			return FailedCall;
		case 5:
			return Manual;
		case 6:
			return ChangeProfile;
		case 7:
			return ChangeLicense;
		case 8:
			return ChangeMode;
		case 9:
			return BackgroundDisabled;
		case 10:
			return ApplicationUpdate;
		case 11:
			return ProcessKill;
		case 12:
			return SystemShutdownHard;
		case 13:
			return SystemShutdown;
		case 14:
			return Scheduled;
		case 15:
			return Unknown;
		case 16:
			return Sms;
		}
		return Unknown;
	}

	/**
	 * Keys are camelCase names starting in lowercase, except OneButton, which becomes "onebutton",
	 * and Sms, which becomes "smsreceived".
	 */
	public static String toKey(TriggerType trigger) {
		switch (trigger) {
		case OneButton:
			return "onebutton";
		case Feedback:
			return "feedback";
		case DroppedCall:
			return "droppedCall";
		case FailedCall:
			return "failedCall";
		case Manual:
			return "manual";
		case ChangeProfile:
			return "changeProfile";
		case ChangeLicense:
			return "changeLicense";
		case ChangeMode:
			return "changeMode";
		case BackgroundDisabled:
			return "backgroundDisabled";
		case ApplicationUpdate:
			return "applicationUpdate";
		case ProcessKill:
			return "processKill";
		case SystemShutdownHard:
			return "systemShutdownHard";
		case SystemShutdown:
			return "systemShutdown";
		case Scheduled:
			return "scheduled";
		case Unknown:
			return "unknown";
		case Sms :
			return "smsreceived";
		}
		return "unknown";
	}
}

/*
 * Converts session lifecycle events to integer codes 0 to 10 and back, and to snake_case text. The
 * explicit switches pin each code, so reordering the constants would not change stored codes. Null
 * decodes to null, and any other code throws IllegalStateException.
 */
package ch.dorlevan.nxdroid.core.model;

public enum SessionEvent {
	Connecting, Connected, Disconnecting, Disconnected, SessionStart, SessionEnd, PartStart, PartEnd, AppOn, SystemShutdown, AppOff;

	/**
	 * Codes currently follow declaration order, for example SessionStart is 4 and AppOff is 10.
	 * Every constant has a case, so the 99 default is never reached, and fromInteger has no entry
	 * for it.
	 */
	public static int toInt(final SessionEvent event) {
		int se;
		switch (event) {
		case Connecting:
			se = 0;
			break;
		case Connected:
			se = 1;
			break;
		case Disconnecting:
			se = 2;
			break;
		case Disconnected:
			se = 3;
			break;
		case SessionStart:
			se = 4;
			break;
		case SessionEnd:
			se = 5;
			break;
		case PartStart:
			se = 6;
			break;
		case PartEnd:
			se = 7;
			break;
		case AppOn:
			se = 8;
			break;
		case SystemShutdown:
			se = 9;
			break;
		case AppOff:
			se = 10;
			break;
		default:
			se = 99;
			break;
		}
		return se;
	}

	public static SessionEvent fromInteger(final Integer code) {
		if (code == null)
			return null;
		switch (code.intValue()) {
		case 0:
			return Connecting;
		case 1:
			return Connected;
		case 2:
			return Disconnecting;
		case 3:
			return Disconnected;
		case 4:
			return SessionStart;
		case 5:
			return SessionEnd;
		case 6:
			return PartStart;
		case 7:
			return PartEnd;
		case 8:
			return AppOn;
		case 9:
			return SystemShutdown;
		case 10:
			return AppOff;
		default:
			throw new IllegalStateException("Unknown SessionEvent parcel value "
					+ code);
		}
	}

	@Override
	public final String toString() {
		// Lower case with underscores, so SystemShutdown becomes "system_shutdown".
		String se;
		switch (this) {
		case Connecting:
			se = "connecting";
			break;
		case Connected:
			se = "connected";
			break;
		case Disconnecting:
			se = "disconnecting";
			break;
		case Disconnected:
			se = "disconnected";
			break;
		case SessionStart:
			se = "session_start";
			break;
		case SessionEnd:
			se = "session_end";
			break;
		case PartStart:
			se = "part_start";
			break;
		case PartEnd:
			se = "part_end";
			break;
		case AppOn:
			se = "app_on";
			break;
		case SystemShutdown:
			se = "system_shutdown";
			break;
		case AppOff:
			se = "app_off";
			break;
		default:
			se = "";
			break;
		}
		return se;
	}
}

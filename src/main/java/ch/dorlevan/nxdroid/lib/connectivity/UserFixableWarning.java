package ch.dorlevan.nxdroid.lib.connectivity;

import android.os.Handler;

import ch.dorlevan.nxdroid.lib.connectivity.impl.WarningFixFactory;
import ch.dorlevan.nxdroid.lib.connectivity.impl.Fix;
import ch.dorlevan.nxdroid.lib.Types;

/**
 * A connectivity test warning that the user fixes in the settings that its fix opens.
 */
public final class UserFixableWarning {
	private final Types.ConnectivityTestWarning type;

	public UserFixableWarning(Types.ConnectivityTestWarning type) {
		this.type = type;
	}

	public Types.ConnectivityTestWarning getType() {
		return type;
	}

	/** The fix; it opens the settings through the handler's thread. */
	public Fix obtainFix(FixListener listener, Handler handler) {
		return WarningFixFactory.createWarningFix(type, listener, handler);
	}
}

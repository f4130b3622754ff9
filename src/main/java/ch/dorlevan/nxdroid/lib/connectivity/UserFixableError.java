package ch.dorlevan.nxdroid.lib.connectivity;

import android.os.Handler;

import ch.dorlevan.nxdroid.lib.connectivity.impl.ErrorFixFactory;
import ch.dorlevan.nxdroid.lib.connectivity.impl.Fix;
import ch.dorlevan.nxdroid.lib.Types;

/**
 * A connectivity test error that the user fixes in the settings that its fix opens.
 */
public final class UserFixableError {
	private final Types.ConnectivityTestError type;

	public UserFixableError(Types.ConnectivityTestError type) {
		this.type = type;
	}

	public Types.ConnectivityTestError getType() {
		return type;
	}

	/** The fix; it opens the settings through the handler's thread. */
	public Fix obtainFix(FixListener listener, Handler handler) {
		return ErrorFixFactory.createErrorFix(type, listener, handler);
	}
}

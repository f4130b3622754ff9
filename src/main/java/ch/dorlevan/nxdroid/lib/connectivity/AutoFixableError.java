package ch.dorlevan.nxdroid.lib.connectivity;

import ch.dorlevan.nxdroid.lib.connectivity.impl.ErrorFixFactory;
import ch.dorlevan.nxdroid.lib.connectivity.impl.Fix;
import ch.dorlevan.nxdroid.lib.Types;

/**
 * A connectivity test error that the library fixes by itself, without the user.
 */
public final class AutoFixableError {
	private final Types.ConnectivityTestError type;

	public AutoFixableError(Types.ConnectivityTestError type) {
		this.type = type;
	}

	public Types.ConnectivityTestError getType() {
		return type;
	}

	/** The fix; it runs on the thread that executes it and needs no handler. */
	public Fix obtainFix(FixListener listener) {
		return ErrorFixFactory.createErrorFix(type, listener, null);
	}
}

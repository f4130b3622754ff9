package ch.dorlevan.nxdroid.lib.connectivity;

import ch.dorlevan.nxdroid.lib.connectivity.impl.WarningFixFactory;
import ch.dorlevan.nxdroid.lib.connectivity.impl.Fix;
import ch.dorlevan.nxdroid.lib.Types;

/**
 * A connectivity test warning that the library fixes by itself, without the user.
 */
public final class AutoFixableWarning {
	private final Types.ConnectivityTestWarning type;

	public AutoFixableWarning(Types.ConnectivityTestWarning type) {
		this.type = type;
	}

	public Types.ConnectivityTestWarning getType() {
		return type;
	}

	/** The fix; it runs on the thread that executes it and needs no handler. */
	public Fix obtainFix(FixListener listener) {
		return WarningFixFactory.createWarningFix(type, listener, null);
	}
}

package ch.dorlevan.nxdroid.lib.connectivity;

import ch.dorlevan.nxdroid.lib.Types;

/**
 * A connectivity test error that has no fix.
 */
public final class NonFixableError {
	private final Types.ConnectivityTestError type;

	public NonFixableError(Types.ConnectivityTestError type) {
		this.type = type;
	}

	public Types.ConnectivityTestError getType() {
		return type;
	}
}

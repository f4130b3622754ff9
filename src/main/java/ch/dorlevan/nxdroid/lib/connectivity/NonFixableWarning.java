package ch.dorlevan.nxdroid.lib.connectivity;

import ch.dorlevan.nxdroid.lib.Types;

/**
 * A connectivity test warning that has no fix.
 */
public final class NonFixableWarning {
	private final Types.ConnectivityTestWarning type;

	public NonFixableWarning(Types.ConnectivityTestWarning type) {
		this.type = type;
	}

	public Types.ConnectivityTestWarning getType() {
		return type;
	}
}

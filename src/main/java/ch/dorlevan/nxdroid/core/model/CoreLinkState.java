package ch.dorlevan.nxdroid.core.model;

/**
 * Link states that traffic is filtered by: UNKNOWN (or ALL) counts all traffic, ROAMING the
 * traffic while roaming, HOME the traffic while not roaming.
 */
public final class CoreLinkState {
	public static final int UNKNOWN = 0;
	public static final int ALL = UNKNOWN;
	public static final int HOME = 1;
	public static final int ROAMING = 2;

	private CoreLinkState() {
	}
}

package ch.dorlevan.nxdroid.core.connectivity;

/**
 * Codes of the connectivity checks, published with MSG_TASK_START and MSG_TASK_END. 0 means none.
 */
public final class CoreConnectivityTask {

	/** Network identity: service state, SIM state and operator. */
	public static final int NETWORK_AVAILABILITY = 1;

	/** Mobile data settings: airplane mode, data switch, roaming, APN and RAT. */
	public static final int MOBILE_SETTINGS = 2;

	/** Signal level of the serving cell or Wi-Fi access point. */
	public static final int SIGNAL_LEVEL = 3;

	/** Data transfer: a page is fetched and the data technology is checked. */
	public static final int DATA_TRANSFER = 4;

	private CoreConnectivityTask() {
	}
}

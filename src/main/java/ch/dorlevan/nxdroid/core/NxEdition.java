package ch.dorlevan.nxdroid.core;

/**
 * The edition the core runs as: the passive library, or the full NxDroid Plus (with its debug
 * build), which alone keeps the pcap, layer 3 and extended radio logs.
 */
public enum NxEdition {
	NxDroidPassive,
	NxDroidPlus,
	NxDroidPlusDebug;

	/**
	 * The platform the edition runs on, as servers are told it.
	 */
	public String getPlatformName() {
		return "android";
	}

	/**
	 * The product name the edition reports to servers, e.g. in the User-Agent header.
	 */
	public String getName() {
		switch (this) {
		case NxDroidPlus:
			return "NxDroidPlus";
		case NxDroidPlusDebug:
			return "NxDroidPlusDebug";
		default:
			return "NxDroid";
		}
	}
}

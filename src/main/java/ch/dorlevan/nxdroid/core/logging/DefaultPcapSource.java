package ch.dorlevan.nxdroid.core.logging;

import ch.dorlevan.nxdroid.core.pcap.PcapSource;

/**
 * Pcap source used when no capture module is installed: never open, nothing read.
 */
public final class DefaultPcapSource implements PcapSource {
	@Override
	public final boolean isOpen() {
		return false;
	}

	@Override
	public final long getPosition() {
		return 0L;
	}
}

/*
 * Interface for a pcap source that reports whether it is open and its current position.
 */
package ch.dorlevan.nxdroid.core.pcap;

public interface PcapSource{
	public boolean isOpen();
	public long getPosition();
}

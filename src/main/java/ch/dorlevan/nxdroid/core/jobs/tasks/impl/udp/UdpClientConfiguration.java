package ch.dorlevan.nxdroid.core.jobs.tasks.impl.udp;

/**
 * Udp Client Configuration details.
 */
public class UdpClientConfiguration {

	/** Hostname to connect. */
	public String pHostName;
	/** Port to connect. */
	public short port;
	/** Packets to send to the server. */
	public int numPackets;
	/** Udp Packet size to send. */
	public int packetSize;
	/** Interval between the sent packets. */
	public int packetInterval;
	/**
	 * Timeout since the last packet has been received till we stop the
	 * connection.
	 */
	public int packetTimeout;
}

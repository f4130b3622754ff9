package ch.dorlevan.nxdroid.core.jobs.tasks.impl.udp;

/**
 * Udp connection statistics.
 */
public class UdpStatistics {

	/** Packets that have been lost on the network */
	public int packetsLost;
	/** Packets that have been discarded from the client */
	public int packetsDiscarded;
	/** Packets that have been received correctly */
	public int packetsCorrect;
	/** Sent packets from the client */
	public int packetsSent;
	/** Max time of the trip time */
	public double maxTime;
	/** Min time of the trip time */
	public double minTime;
	/** AVG time of the trip time */
	public double avgTime;
	/** Jitter of the trip time */
	public double jitter;
	/** PacketLoss of the trip time */
	public double packetLoss;

	/** Number of server packets lost */
	public int serverLostPackets;
	/** Number of client packets lost */
	public int clientLostPackets;
	/** Number of server packets read */
	public int serverReadPackets;
	/** Number of client packets read */
	public int clientReadPackets;
	/** Number of server total packets read */
	public int serverTotalReadPackets;
	/** Number of client total packets read */
	public int clientTotalReadPackets;
	/** Number of client duplicated packets */
	public int clientDuplicatedPackets;
	/** Number of server duplicated packets */
	public int serverDuplicatedPackets;

}

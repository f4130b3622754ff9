/*
 * Plain data holder for pcap statistics: per-protocol packet and byte counters, sizes and
 * timestamps, plus session totals and a list of file names with their sizes.
 */
package ch.dorlevan.nxdroid.core.pcap;

import java.util.List;

public final class PcapStatistics{
	public Counters counters;
	public SessionRecord sessions;

	public static final class Counters{
		public long packetCount;
		public long ipCount;
		public long tcpCount;
		public long udpCount;
		/**
		 * The boxed Long fields can be null, while the primitive long fields default to 0.
		 */
		public Long icmpCount;
		public long otherCount;
		public Long minSize;
		public long maxSize;
		public Long byteCount;
		public long ipByteCount;
		public long tcpByteCount;
		public long udpByteCount;
		public long icmpByteCount;
		public long otherByteCount;
		public Long firstTimestamp;
		public long maxTimestamp;
		public Long lastTimestamp;
		public long rttUpMax;
	}

	public static final class SessionRecord{
		public long totalPackets;
		public List<FileRecord> files;
	}

	public static final class FileRecord{
		public String name;
		public long size;
	}
}

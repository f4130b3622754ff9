package ch.dorlevan.nxdroid.core.pcap;

import java.util.List;

/**
 * Plain data holder for packet counters and the session's file list; the boxed fields start as
 * null, all other fields as 0.
 */
public final class PcapStatistics{
	public Counters counters;
	public SessionRecord sessions;

	public static final class Counters{
		public long packetCount;
		public long ipCount;
		public long tcpCount;
		public long udpCount;
		public Long icmpCount;
		public long otherCount;
		public long minSize;
		public long maxSize;
		public Long byteCount;
		public long ipByteCount;
		public long tcpByteCount;
		public long udpByteCount;
		public long icmpByteCount;
		public long otherByteCount;
		public Long firstTimestamp;
		public long maxTimestamp;
		public long lastTimestamp;
		public long totalDuration;
	}

	public static final class SessionRecord{
		public long startTime;
		public List<FileRecord> entries;
	}

	public static final class FileRecord{
		public String name;
		public long size;
	}
}

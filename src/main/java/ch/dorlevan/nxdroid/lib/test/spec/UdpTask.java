package ch.dorlevan.nxdroid.lib.test.spec;

import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.UdpTask2;
import ch.dorlevan.nxdroid.lib.Types;

/**
 * A UDP task: packets sent to a host and port.
 */
public final class UdpTask extends Task {
	private final String hostName;
	private final Integer port;
	private final Integer numPackets;
	private final Integer packetSize;
	private final Integer packetTimeout;
	private final Integer packetInterval;

	UdpTask(UdpTask2 spec, LoopSpec loopSpec) {
		super(Types.TaskType.Udp, spec, loopSpec);
		this.hostName = spec.hostName;
		this.port = spec.port;
		this.numPackets = spec.numberPackets;
		this.packetSize = spec.packetSize;
		this.packetTimeout = spec.packetTimeout;
		this.packetInterval = spec.packetInterval;
	}

	public String getHostName() {
		return hostName;
	}

	public Integer getPort() {
		return port;
	}

	public Integer getmNumPackets() {
		return numPackets;
	}

	public Integer getPacketSize() {
		return packetSize;
	}

	public Integer getPacketTimeout() {
		return packetTimeout;
	}

	public Integer getPacketInterval() {
		return packetInterval;
	}
}

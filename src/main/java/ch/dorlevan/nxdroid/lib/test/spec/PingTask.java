package ch.dorlevan.nxdroid.lib.test.spec;

import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.PingTask2;
import ch.dorlevan.nxdroid.lib.Types;

/**
 * A ping task: a host and packet size, or an HTTP GET URL for an HTTP ping.
 */
public final class PingTask extends Task {
	private final String hostName;
	private final Integer packetSize;
	private final String hsGetUrl;

	PingTask(PingTask2 spec, LoopSpec loopSpec) {
		super(Types.TaskType.Ping, spec, loopSpec);
		this.hostName = spec.hostName;
		this.packetSize = spec.packetSize;
		this.hsGetUrl = spec.httpGetUrl;
	}

	public String getHostName() {
		return hostName;
	}

	public Integer getPacketSize() {
		return packetSize;
	}

	public String getHSGetUrl() {
		return hsGetUrl;
	}
}

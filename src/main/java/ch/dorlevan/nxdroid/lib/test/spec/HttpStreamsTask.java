package ch.dorlevan.nxdroid.lib.test.spec;

import ch.dorlevan.nxdroid.core.jobs.specs.HttpSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.lib.Types;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An HTTP transfer over several streams at once. The spec keeps the hosts in hosts and the
 * minimum number of connections in minimumConnections (see SpecParser).
 */
public final class HttpStreamsTask extends Task {
	private final List<String> streamUrls;
	private final Integer minimumConnections;
	private final Types.NetDirection netDirection;

	HttpStreamsTask(HttpSpec spec, LoopSpec loopSpec) {
		super(Types.TaskType.HttpStreams, spec, loopSpec);
		this.streamUrls = spec.hosts != null ? new ArrayList<String>(Arrays.asList(spec.hosts)) : new ArrayList<String>();
		this.minimumConnections = spec.minimumConnections;
		this.netDirection = TaskFactory.toNetDirection(spec.transport);
	}

	public List<String> getStreamUrls() {
		return streamUrls;
	}

	public Integer getMinimumConnections() {
		return minimumConnections;
	}

	public Types.NetDirection getNetDirection() {
		return netDirection;
	}
}

package ch.dorlevan.nxdroid.lib.test.spec;

import ch.dorlevan.nxdroid.core.jobs.specs.HttpSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.lib.Types;

/**
 * An HTTP transfer task. The spec keeps the job's fields under other names: url holds the hosts
 * alias, contentLength the file size, port the transfer time and maxConnections the sustained
 * window (see SpecParser).
 */
public final class HttpTask extends Task {
	private final String url;
	private final Types.NetDirection netDirection;
	private final Long fileSize;
	private final Integer timeLimit;
	private final Integer windowSize;

	HttpTask(HttpSpec spec, LoopSpec loopSpec) {
		super(Types.TaskType.Http, spec, loopSpec);
		this.url = spec.url;
		this.netDirection = TaskFactory.toNetDirection(spec.transport);
		this.fileSize = spec.contentLength;
		this.timeLimit = spec.port;
		this.windowSize = spec.maxConnections;
	}

	public String getUrl() {
		return url;
	}

	public Types.NetDirection getNetDirection() {
		return netDirection;
	}

	public Long getFileSize() {
		return fileSize;
	}

	/** The transfer time in seconds; 0 or less means the transfer is bound by the file size. */
	public Integer getTimeLimit() {
		return timeLimit;
	}

	public Integer getWindowSize() {
		return windowSize;
	}
}

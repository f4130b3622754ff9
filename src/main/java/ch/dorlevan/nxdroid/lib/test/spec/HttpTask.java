package ch.dorlevan.nxdroid.lib.test.spec;

import ch.dorlevan.nxdroid.core.jobs.specs.HttpSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.lib.Types;

/**
 * An HTTP transfer task. The spec fields are filled from the job's hostsAlias, fileSize,
 * transferTime and sustainedWindow fields (see SpecParser).
 */
public final class HttpTask extends Task {
	private final String url;
	private final Types.NetDirection netDirection;
	private final Long fileSize;
	private final Integer timeLimit;
	private final Integer windowSize;

	HttpTask(HttpSpec spec, LoopSpec loopSpec) {
		super(Types.TaskType.Http, spec, loopSpec);
		this.url = spec.hostsAlias;
		this.netDirection = TaskFactory.toNetDirection(spec.transport);
		this.fileSize = spec.fileSize;
		this.timeLimit = spec.transferTimeSeconds;
		this.windowSize = spec.sustainedWindow;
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

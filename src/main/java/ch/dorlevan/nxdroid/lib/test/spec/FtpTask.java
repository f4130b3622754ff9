package ch.dorlevan.nxdroid.lib.test.spec;

import ch.dorlevan.nxdroid.core.jobs.specs.FtpSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.lib.Types;

/**
 * An FTP transfer task. The spec keeps the job's fields under other names: username holds the
 * path, password the file name, path the login and timeout2 the file size (see SpecParser). The
 * password is not shown.
 */
public final class FtpTask extends Task {
	private final String hostName;
	private final String filePath;
	private final String fileName;
	private final String loginName;
	private final Long fileSize;
	private final boolean passive;
	private final Types.NetDirection netDirection;

	FtpTask(FtpSpec spec, LoopSpec loopSpec) {
		super(Types.TaskType.Ftp, spec, loopSpec);
		this.hostName = spec.host;
		this.filePath = spec.username;
		this.fileName = spec.password;
		this.loginName = spec.path;
		this.fileSize = spec.timeout2;
		this.passive = spec.passive;
		this.netDirection = TaskFactory.toNetDirection(spec.transport);
	}

	public String getHostName() {
		return hostName;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public String getLoginName() {
		return loginName;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public boolean isPassive() {
		return passive;
	}

	public Types.NetDirection getNetDirection() {
		return netDirection;
	}
}

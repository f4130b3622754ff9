/*
 * Message whose duration, NetDirection and retry count are final fields set once in the
 * constructor and read back through getters; the constructor checks none of them, so zero,
 * negative or null values pass through as given.
 */
package ch.dorlevan.nxdroid.core.jobs.tasks.base;

import ch.dorlevan.nxdroid.core.jobs.base.Message;
import ch.dorlevan.nxdroid.core.model.NetDirection;

public final class TaskConfig extends Message {
	protected final long duration;
	protected final NetDirection kind;
	protected final int retries;

	public TaskConfig(final long duration, final NetDirection kind, final int retries) {
		this.duration = duration;
		this.kind = kind;
		this.retries = retries;
	}

	public long getDuration() {
		return duration;
	}

	public int getRetries() {
		return retries;
	}

	public NetDirection getKind() {
		return kind;
	}
}

/*
 * Runnable that posts its message to the task as a self message when run; scheduleMessage hands it
 * to the task's scheduler.
 */
package ch.dorlevan.nxdroid.core.jobs.base;

import ch.dorlevan.nxdroid.core.jobs.JobTask;

public final class MessageSender implements Runnable {
	private final JobTask task;
	private final Message message;
	
	public MessageSender(JobTask task, Message message) {
		this.task = task;
		this.message = message;
	}

	@Override
	public final void run() {
		task.postMessage(message);
	}
}

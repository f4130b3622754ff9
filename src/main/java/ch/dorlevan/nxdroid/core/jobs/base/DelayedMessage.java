/*
 * TimerTask that posts a message to a task once after a delay in seconds, using its own Timer
 * started in the constructor; after firing it cancels itself and that Timer.
 */
package ch.dorlevan.nxdroid.core.jobs.base;

import ch.dorlevan.nxdroid.core.jobs.JobTask;

import java.util.Timer;
import java.util.TimerTask;

public final class DelayedMessage extends TimerTask {
	private final JobTask task;
	private final Message message;
	private final Timer timer;
	
	public DelayedMessage(JobTask task, long duration, Message message) {
		this.task = task;
		this.message = message;
		this.timer = new Timer();
		// Converts seconds to the milliseconds Timer expects, e.g. 5 becomes 5000.
		timer.schedule(this, (duration * 1000));
	}
	
	@Override
	public final void run() {
		task.postMessage(message);
		cancel();
	}	

	/**
	 * A message cancelled before it fires ends its Timer thread as well.
	 */
	@Override
	public final boolean cancel() {
		timer.cancel();
		return super.cancel();
	}
}

package ch.dorlevan.nxdroid.core.subscribers;

import ch.dorlevan.event.Settings2;

/**
 * Wraps the job executor agent subscriber: listeners are added and removed through it, and the
 * last message published is kept so that a listener added late can be brought up to date with it.
 */
public class ExecutorAgentListenerCache {

	private final JobExecutorAgentSubscriber subscriber;
	private Settings2 lastMessage = null;

	public ExecutorAgentListenerCache(JobExecutorAgentSubscriber subscriber) {
		this.subscriber = subscriber;
	}

	public final synchronized void publish(Settings2 message) {
		this.lastMessage = message;
		this.subscriber.subscribe(message);
	}

	/** Adds the listener and hands it the last message, if any. */
	public final synchronized void addListener(JobExecutorAgentSubscriber.JobExecutorAgentListener listener) {
		this.subscriber.add(listener);
		if (this.lastMessage != null) {
			this.subscriber.dispatch(listener, this.lastMessage);
		}
	}

	public final synchronized void removeListener(JobExecutorAgentSubscriber.JobExecutorAgentListener listener) {
		this.subscriber.remove(listener);
	}
}

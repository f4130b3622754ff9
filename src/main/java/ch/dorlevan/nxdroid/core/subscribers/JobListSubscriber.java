package ch.dorlevan.nxdroid.core.subscribers;

import java.util.LinkedList;

/**
 * Tells listeners that the list of jobs changed (for example after a server sync).
 */
public class JobListSubscriber extends Subscriber<JobListSubscriber.Listener> {

	public interface Listener {
		public void onJobListChanged();
	}

	public final synchronized void publish() {
		final LinkedList<Listener> listeners = this.listeners;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					for (Listener listener : listeners) {
						listener.onJobListChanged();
					}
				} catch (Exception e) {
				}
			}
		});
	}

}

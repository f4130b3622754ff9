package ch.dorlevan.nxdroid.core.subscribers;

import java.util.LinkedList;

/**
 * Tells listeners that the capabilities of the device (what it lets the app measure) changed.
 */
public class CapabilitiesSubscriber extends Subscriber<CapabilitiesSubscriber.Listener> {

	public interface Listener {
		public void onCapabilitiesChanged();
	}

	public final synchronized void publish() {
		final LinkedList<Listener> listeners = this.listeners;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					for (Listener listener : listeners) {
						listener.onCapabilitiesChanged();
					}
				} catch (Exception e) {
				}
			}
		});
	}

}

package ch.dorlevan.nxdroid.core.subscribers;

import java.util.LinkedList;

/**
 * Tells listeners that the license of this installation expired.
 */
public class LicenseExpiredSubscriber extends Subscriber<LicenseExpiredSubscriber.Listener> {

	public interface Listener {
		public void onLicenseExpired();
	}

	public final synchronized void publish() {
		final LinkedList<Listener> listeners = this.listeners;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					for (Listener listener : listeners) {
						listener.onLicenseExpired();
					}
				} catch (Exception e) {
				}
			}
		});
	}

}

package ch.dorlevan.nxdroid.core.subscribers;

import java.util.LinkedList;

/**
 * Tells listeners that a content provider became available; the provider URI is passed on.
 */
public class ContentProviderSubscriber extends Subscriber<ContentProviderSubscriber.Listener> {

	public interface Listener {
		public void onContentProviderAvailable(String providerUri);
	}

	public final synchronized void publish(final String providerUri) {
		final LinkedList<Listener> listeners = this.listeners;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					for (Listener listener : listeners) {
						listener.onContentProviderAvailable(providerUri);
					}
				} catch (Exception e) {
				}
			}
		});
	}

}

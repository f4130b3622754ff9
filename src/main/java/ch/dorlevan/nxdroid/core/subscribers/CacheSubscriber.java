package ch.dorlevan.nxdroid.core.subscribers;

import ch.dorlevan.nxdroid.core.b.NetworkStats2;

import java.util.LinkedList;

/**
 * Tells listeners that the network stats cache closed a bucket. Listeners get the bucket that was
 * just closed (the stable bucket of NxCore's buffer store).
 */
public class CacheSubscriber extends Subscriber<CacheSubscriber.Listener> {

	public interface Listener {
		public void onCachePublished(NetworkStats2.Bucket bucket);
	}

	/**
	 * Hands the stable bucket, read at publish time, to every listener on a pool thread.
	 */
	public final synchronized void publish() {
		if (core == null || core.bufferStore == null) {
			return;
		}
		final NetworkStats2.Bucket bucket = core.bufferStore.stableBucket;
		final LinkedList<Listener> listeners = this.listeners;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					for (Listener listener : listeners) {
						listener.onCachePublished(bucket);
					}
				} catch (Exception e) {
				}
			}
		});
	}

}

/*
 * Converts each published bucket into a Cache and delivers it to every CacheListener on the base
 * class's worker thread, then calls Caches.afterPublished with the same Cache. subscribe is
 * overridden to add that last step after the listener loop.
 */
package ch.dorlevan.nxdroid.lib.events.dispatch;

import ch.dorlevan.nxdroid.core.b.NetworkStats2;
import ch.dorlevan.nxdroid.core.subscribers.CacheSubscriber;
import ch.dorlevan.nxdroid.lib.Cache;
import ch.dorlevan.nxdroid.lib.Caches;
import ch.dorlevan.nxdroid.lib.events.Event;
import ch.dorlevan.nxdroid.lib.events.EventDispatcher;
import ch.dorlevan.nxdroid.lib.events.Listener;
import ch.dorlevan.nxdroid.lib.events.listener.CacheListener;

public final class CacheEventDispatcher extends EventDispatcher implements CacheSubscriber.Listener {
	enum CacheEventType {
		MSG_CACHE_NEW_BUCKET
	}

	@Override
	public final void onCachePublished(NetworkStats2.Bucket bucket) {
		Event event = new Event(CacheEventType.MSG_CACHE_NEW_BUCKET);
		// The conversion runs on the caller's thread, before the event is queued.
		event.putExtra("bucketKey", Caches.fromBucket(bucket));
		subscribe(event);
	}

	@Override
	public final void dispatch(Listener listener, Event event) {
		final CacheListener cacheListener = (CacheListener) listener;

		if (event.type == CacheEventType.MSG_CACHE_NEW_BUCKET) {
			cacheListener.onCachePublished((Cache) event.getExtra("bucketKey"));
		}

	}

	@Override
	public final void subscribe(final Event event) {
		this.executor.execute(new Runnable() {
			@Override
			public final void run() {
				try {

					synchronized (CacheEventDispatcher.this) {
						for (Listener listener : CacheEventDispatcher.this.listeners) {
							CacheEventDispatcher.this.dispatch(listener, event);
						}
					}
					// Runs after the listener lock is released, and only if no listener threw,
					// since an exception jumps straight to the empty catch.
					Caches.afterPublished((Cache) event.getExtra("bucketKey"));
				} catch (Exception anyException) {

				}
			}
		});
	}
}

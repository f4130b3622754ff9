package ch.dorlevan.nxdroid.lib.events.listener;

import ch.dorlevan.nxdroid.lib.Cache;
import ch.dorlevan.nxdroid.lib.events.Listener;

/**
 * Hears each cache (network stats bucket) that the engine publishes.
 * Its methods do nothing; a listener overrides those it needs.
 */
public abstract class CacheListener implements Listener {
	public void onCachePublished(Cache cache) {
	}
}

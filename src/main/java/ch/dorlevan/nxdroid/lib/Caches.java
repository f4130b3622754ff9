package ch.dorlevan.nxdroid.lib;

import ch.dorlevan.nxdroid.core.b.NetworkStats2;

/**
 * Makes the Cache objects that the cache dispatcher hands to its listeners, and keeps the last one
 * that every listener has seen.
 */
public final class Caches {
	private static volatile Cache lastPublished = null;

	private Caches() {
	}

	public static Cache fromBucket(NetworkStats2.Bucket bucket) {
		return bucket == null ? null : new Cache(bucket);
	}

	/** Called once all listeners have seen the cache. */
	public static void afterPublished(Cache cache) {
		if (cache != null) {
			lastPublished = cache;
		}
	}

	/** The last cache that all listeners have seen, or null before the first one. */
	public static Cache getLastPublished() {
		return lastPublished;
	}
}

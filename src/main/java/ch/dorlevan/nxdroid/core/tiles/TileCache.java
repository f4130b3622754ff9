/*
 * Holds rendered tiles in an LruCache keyed by TileEntry's "x.y.zoom" string. get builds that key
 * under the read lock, while other classes in the package change entries directly under the write
 * lock.
 */
package ch.dorlevan.nxdroid.core.tiles;

import ch.dorlevan.nxdroid.core.geo.LruCache;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Caches {@link TileEntry}s
 */
public final class TileCache {

    final ReadWriteLock lock;

    LruCache entries;

    public TileCache() {
        lock = new ReentrantReadWriteLock();
        entries = new LruCache();
    }

    public final TileEntry get(int xCoord, int yCoord, int zoom) {
        lock.readLock().lock();
        try {
            return entries.get(new TileEntry(xCoord, yCoord, zoom, null).key);
        } finally {
            lock.readLock().unlock();
        }
    }
}

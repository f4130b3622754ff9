/*
 * Serves heat-map tiles to Google Maps. getTile answers from the TileCache when it can; otherwise
 * it fetches weighted points from the current TileSource, renders them with the current
 * TileRenderer and stores the result. A source swap takes the write side of lock and bumps
 * version, while storeTiles checks version under the read side, so tiles begun before a swap are
 * dropped instead of cached. Each getTile call publishes a load start and a matching load end.
 */
package ch.dorlevan.nxdroid.core.tiles;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.subscribers.ServerHeatMapsSubscriber;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class HeatMapTileProvider implements TileProvider {
	private NxCore core;
	TileSource source;
	TileCache cache;
	TileRenderer renderer;
	/**
	 * Bumped by every source swap; a render is stored only if the version read before its fetch is
	 * still current.
	 */
	AtomicLong version;
	/**
	 * Fair lock: storeTiles shares the read side so stores run concurrently, while a source swap
	 * takes the write side.
	 */
	ReentrantReadWriteLock lock;

	public HeatMapTileProvider(TileSource heatMapSource, TileRenderer tileRenderer) {
		this.core = NxCore.getInstance();
		this.source = heatMapSource;
		cache = new TileCache();
		renderer = tileRenderer;
		version = new AtomicLong(0);
		lock = new ReentrantReadWriteLock(true);
	}

    static public TileEntry loadTiles(HeatMapTileProvider provider, List weightedPoints, int xCoord, int yCoord, int zoom, long shardVersion) throws InterruptedException {
        return provider.storeTiles(weightedPoints, xCoord, yCoord, zoom, shardVersion);
    }

    private TileEntry storeTiles(List<WeightedPoint> weightedPoints, int xCoord, int yCoord, int zoom, long shardVersion) throws InterruptedException {
        TileEntry tileEntry = renderer.renderTile(weightedPoints, xCoord, yCoord, zoom);
        // An interrupted thread throws before touching the cache; getTile logs the exception and
        // returns null.
        if(Thread.currentThread().isInterrupted())
            throw new InterruptedException();
        try {
            lock.readLock().lock();
            long currentTime = version.get();
            // A tile fetched at version 3 that finishes after a swap raised it to 4 is logged and
            // dropped, and getTile returns no tile.
            if (shardVersion < currentTime) {
                core.appContext.logger.log("Discarded tiles! currentTime: " + currentTime + " time: " + shardVersion);
                return null;
            }
            TileCache tileCache = cache;
            tileCache.lock.writeLock().lock();
            try {
                tileCache.entries.put(tileEntry.key, tileEntry);
            } finally {
                tileCache.lock.writeLock().unlock();
            }
            return tileEntry;
        } finally {
            lock.readLock().unlock();
        }
    }

    // This equates to a fetch followed by render
	@Override
	public final Tile getTile(int xCoord, int yCoord, int zoom) {
		try {
		    core.subscribers.serverHeatMapsSubscriber.publish(ServerHeatMapsSubscriber.Message.MSG_LOAD_START);

			TileEntry cachedTile = cache.get(xCoord, yCoord, zoom);
			if (cachedTile != null) {
				return cachedTile.tile;
			}

            // Read before fetching, so a swap during the fetch or render makes storeTiles discard
            // the result.
            long shardVersion = version.get();
			List<WeightedPoint> weightedPoints = source.fetchTiles(xCoord, yCoord, zoom, shardVersion, new FetchToken());
			if (weightedPoints == null) {
				return null;
			}

			TileEntry tileEntry = loadTiles(this, weightedPoints, xCoord, yCoord, zoom, shardVersion);
            return tileEntry != null ? tileEntry.tile : null;
		} catch(Exception ex) {
			NxCore.getInstance().appContext.errorLogger.log(ex);
			return null;
		} finally {
		    core.subscribers.serverHeatMapsSubscriber.publish(ServerHeatMapsSubscriber.Message.MSG_LOAD_END);
		}
	}

	/**
	 * Carries the requesting provider to TileSource.fetchTiles.
	 */
	public final class FetchToken {
	    public final HeatMapTileProvider provider = HeatMapTileProvider.this;

	    public FetchToken() {

	    }
	}
}

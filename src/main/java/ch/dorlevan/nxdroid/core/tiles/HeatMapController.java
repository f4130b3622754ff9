/*
 * Connects a HeatMapTileProvider to a map TileOverlay and keeps its tiles current. The provider is
 * built from a SourceFactory's source and renderer, and setSourceFactory later swaps both and
 * empties the tile cache. The inner TileCacheCleaner handles each published measurement bucket. It
 * evicts the cached tiles around the bucket's location together with all their parent tiles. At
 * most once per clearIntervalSeconds it also asks the overlay, on the main thread, to drop its own
 * cache. The cleaner reads provider, overlay, sourceReady and clearIntervalSeconds from the
 * enclosing controller.
 */
package ch.dorlevan.nxdroid.core.tiles;

import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.model.LocationTypes;
import ch.dorlevan.nxdroid.core.b.NetworkStats2;
import ch.dorlevan.nxdroid.core.subscribers.CacheSubscriber;
import ch.dorlevan.nxdroid.core.geo.GeoUtil;
import ch.dorlevan.nxdroid.core.geo.TileKey;
import ch.dorlevan.nxdroid.core.tiles.render.BitmapTileRenderer;
import ch.dorlevan.nxdroid.core.coverage.heatmap.CoverageLoader;

import com.google.android.gms.maps.model.TileOverlay;

import java.util.HashSet;

public final class HeatMapController {

	/**
	 * Seconds between overlay cache clears; the default Integer.MAX_VALUE is roughly 68 years, so
	 * periodic clearing stays off until a caller lowers it.
	 */
	public int clearIntervalSeconds;
    public HeatMapTileProvider provider;
	public TileCacheCleaner cacheCleaner;
	public TileOverlay overlay;
	/**
	 * Set only by setSourceFactory, so it stays false for the constructor's default source, and
	 * the overlay is not cleared until a ready source is installed.
	 */
	boolean sourceReady;

    public static final class ZoomLevel {
        public static final int ZOOM_NEAR = 1;
        public static final int ZOOM_MID = 2;
        public static final int ZOOM_FAR = 3;
        public static final int ZOOM_MAX = 4;

        /**
         * Ordered differently from the numeric values; values() returns a copy so callers cannot
         * reorder this array.
         */
        private static final int[] VALUES = {ZOOM_MAX, ZOOM_MID, ZOOM_NEAR, ZOOM_FAR};

        public static int[] values() {
            return VALUES.clone();
        }

        protected ZoomLevel() {}
    }

	private HeatMapController(SourceFactory sourceFactory) {
		provider = new HeatMapTileProvider(sourceFactory.createSource(), sourceFactory.createRenderer());

	}

	public HeatMapController() {
		this (new SourceFactory() {
            @Override
            public final TileSource createSource() {
                return new CoverageLoader(ZoomLevel.ZOOM_MID);
            }

            @Override
            public final TileRenderer createRenderer() {
                return new BitmapTileRenderer(BitmapTileRenderer.ColorMode.ALPHA_MODE);
            }
        });
		this.clearIntervalSeconds = Integer.MAX_VALUE;
	}

	/**
	 * Source and renderer are created before locking. Holding the provider's write lock waits out
	 * every storeTiles in progress. The version bump then makes fetches begun earlier fail the
	 * check in storeTiles, so no tile from the old source lands in the cleared cache.
	 */
	public final void setSourceFactory(SourceFactory sourceFactory) {
		TileSource source = sourceFactory.createSource();
		sourceReady = source.isReady();
		HeatMapTileProvider tileProvider = provider;
		TileRenderer renderer = sourceFactory.createRenderer();
		// Swaps source and renderer, invalidating pending loads and cached tiles
		try {
			tileProvider.lock.writeLock().lock();
			if (tileProvider.source != null) {
				tileProvider.source.release();
			}
			tileProvider.version.incrementAndGet();
			tileProvider.source = source;
			tileProvider.renderer = renderer;
			TileCache cache = tileProvider.cache;
			cache.lock.writeLock().lock();
			try {
				cache.entries.clear();
			} finally {
				cache.lock.writeLock().unlock();
			}
		} finally {
			tileProvider.lock.writeLock().unlock();
		}
	}

    public final class TileCacheCleaner extends Handler implements CacheSubscriber.Listener {
        private long lastClearTime;

        public TileCacheCleaner() {
            this.lastClearTime = SystemClock.elapsedRealtime();
        }

        @Override
        public final void onCachePublished(final NetworkStats2.Bucket bucket) {
            // Buckets without a full fix, with accuracy worse than 200, or with no 2G, 3G or LTE
            // signal return here, before both the eviction and the periodic clear check.
            if(provider == null || bucket.location == null || bucket.location.longitude == null || bucket.location.latitude == null) {
                return;
            }
            if(bucket.location.provider == LocationTypes.LocationProvider.none) {
                return;
            }
            if(!(bucket.location.accuracy <= 200)) {
                return;
            }
            if(bucket.signal2gDbm == null && bucket.signal3gDbm == null && bucket.lteRsrp == null) {
                return;
            }

            double tileSize = 0.0005;
            double lat = bucket.location.latitude;
            double lng = bucket.location.longitude;

            if(provider.source != null && provider.source.isReady()) {
                HashSet<TileKey> tileKeys = new HashSet<TileKey>();
                HashSet<TileKey> lastNewKeys = new HashSet<TileKey>();
                HashSet<TileKey> newKeys = new HashSet<TileKey>();
                Point nw = GeoUtil.latLngToPoint(lat + tileSize, lng + tileSize);
                Point ne = GeoUtil.latLngToPoint(lat + tileSize, lng - tileSize);
                Point sw = GeoUtil.latLngToPoint(lat - tileSize, lng + tileSize);
                Point se = GeoUtil.latLngToPoint(lat - tileSize, lng - tileSize);

                newKeys.add(new TileKey(nw));
                newKeys.add(new TileKey(ne));
                newKeys.add(new TileKey(sw));
                newKeys.add(new TileKey(se));
                lastNewKeys.addAll(newKeys);
                tileKeys.addAll(newKeys);

                // Each pass replaces the latest keys by their parents (x and y halved, zoom minus
                // one) until no key is above zoom 0, e.g. (10, 6, 4) adds (5, 3, 3), (2, 1, 2),
                // (1, 0, 1) and (0, 0, 0).
                while(!newKeys.isEmpty()) {
                    newKeys.clear();
                    for(TileKey key : lastNewKeys) {
                        if(key.zoom > 0)
                            newKeys.add(new TileKey(key.x / 2, key.y / 2, key.zoom - 1));
                    }
                    tileKeys.addAll(newKeys);
                    lastNewKeys.clear();
                    lastNewKeys.addAll(newKeys);
                }

                // Keys become the same "x.y.zoom" strings TileCache uses; the write lock is taken
                // separately for each key.
                for(TileKey k : tileKeys) {
                    TileCache cache = provider.cache;
                    cache.lock.writeLock().lock();
                    try {
                        cache.entries.remove(new TileEntry(k.x, k.y, k.zoom, null).key);
                    } finally {
                        cache.lock.writeLock().unlock();
                    }
                }
            }

            long now = SystemClock.elapsedRealtime();
            // Computed in double so the product cannot overflow int; lastClearTime advances even
            // when nothing is posted.
            if(now - this.lastClearTime >= clearIntervalSeconds * 1000.0) {
                this.lastClearTime = now;
                // Google Maps overlay methods must run on the main thread, hence the post to the
                // main looper.
                if(overlay != null && sourceReady)
                    new Handler(NxCore.getInstance().context.getMainLooper()).post(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    NxCore.getInstance().appContext.logger.log("Clearing tile cache");
                                    overlay.clearTileCache();
                                }
                            }
                    );
            }
        }
    }
}

/*
 * Serves weighted coverage points for map tiles from local coverage tables and, when a tile has no
 * unexpired record, downloads the tile's area from the server in the background. fetchTiles maps
 * each map tile to a server tile key through keyFor and looks up its record in tileDao. An expired
 * record causes the tile record and the overlapping coverage rows to be deleted, followed by a
 * fresh download. An unexpired record is answered at once through loadTiles and queryTiles, after
 * an area query whenever the tile falls outside the area held in bounds. A missing tile is queued
 * once in pendingTiles, downloaded on the two-thread executor, flushed to the database and handed
 * to the HeatMapTileProvider with the request's version. The bounds and cachedLevel pair is shared
 * state guarded by this object's lock, and release stops the executor.
 */
package ch.dorlevan.nxdroid.core.coverage.tiles;

import android.database.SQLException;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.persistence.CoverageDatabase2;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.HeatMapTileEntity;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.subscribers.ServerHeatMapsSubscriber;
import ch.dorlevan.nxdroid.core.tiles.HeatMapController.ZoomLevel;
import ch.dorlevan.nxdroid.core.tiles.HeatMapTileProvider;
import ch.dorlevan.nxdroid.core.tiles.TileSource;
import ch.dorlevan.nxdroid.core.tiles.WeightedPoint;
import ch.dorlevan.nxdroid.core.geo.BoundedBlockingQueue;
import ch.dorlevan.nxdroid.core.geo.GeoPoint;
import ch.dorlevan.nxdroid.core.geo.GeoUtil;
import ch.dorlevan.persistence.Criterion;
import ch.dorlevan.persistence.Query;
import ch.dorlevan.persistence.Repository;
import ch.dorlevan.persistence.sqlite.BaseCacheDao;
import ch.dorlevan.persistence.sqlite.EntityCache;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads coverage heat map points for map tiles and downloads missing tiles from the server.
 */
public final class HeatMapTileLoader implements TileSource {
    /** The app. */
    NxCore app;

    /**
     * Coverage tables for the block sizes of levels 1, 4 and 7 (1000, 8000 and 64000 m), picked by
     * the constructor from the zoom factor. All three are null when the zoom factor matches no
     * case, and then no points are read or deleted.
     */
    private Repository<?> dao2g, dao3g, dao4g;

    /**
     * Performs the server request; it is used only inside the download tasks.
     */
    HeatMapClient tileQueue;
    
    /**
     * Coverage levels returned by zoomToLevel. They are constant variables, so they also serve as
     * case labels to pick dao2g, dao3g or dao4g.
     */
    private final int level2g = 1;
    private final int level3g = 4;
    private final int level4g = 7;
    
    /**
     * Fixed pool of two threads, so at most two downloads run at once and the shared Calendar in
     * now needs its own lock.
     */
    private final int threadPoolCoreSize = 2;
    private final int threadPoolMaxSize = 2;
    
    /**
     * Records of downloaded server tiles, keyed by the x.y.z string of TileKey and holding an
     * expiry timestamp in milliseconds.
     */
    Repository<HeatMapTileEntity> tileDao;

    private ExecutorService executor;

    /**
     * Keys of server tiles with a download queued or running. It is a synchronized list because
     * pool threads remove keys while callers add them.
     */
    List<String> pendingTiles;
    
    /**
     * Reused by download tasks to split the current time into year and month. Tasks lock on it
     * because the two pool threads share it.
     */
    Calendar now = new GregorianCalendar();
    
    /**
     * Month counting for the request starts here, so January 2009 gives 1.
     */
    Calendar epoch = new GregorianCalendar(2009, Calendar.JANUARY, 1);

    private final int pageLimit = 50;
    
    /**
     * Area last recorded by updateBounds, as {left, bottom, right, top} in coordinates scaled by
     * 1e6 with the margin applied. It is null until first use and is guarded by this.
     */
    private int [] bounds = null;
    
    /**
     * Level the bounds were recorded for. A value of -1 means none, which makes needsReload return
     * true.
     */
    private int cachedLevel = -1;
    
    
    /**
     * Identifies a server tile by x, y and zoom. It is built by keyFor, so several map tiles share
     * one key.
     */
    public final class TileKey {
        public int tileX;
        public int tileY;
        public int tileZ;

        public TileKey(int tileX, int tileY, int tileZ) {
            this.tileX = tileX;
            this.tileY = tileY;
            this.tileZ = tileZ;
        }

        /**
         * Formats the key as x.y.z, for example 4250.2750.13. Tile records written after a
         * download use the same format, so the two must stay in step.
         */
        public final String toKey() {
            return "" + tileX + "." + tileY + "." + tileZ;
        }
    } 
    
    /**
     * Creates a loader that reads the coverage tables selected by the given zoom level.
     */
    @SuppressWarnings("unchecked")
    public HeatMapTileLoader(int zoomFactor) {
        this.app = NxCore.getInstance();

        pendingTiles = Collections.synchronizedList(new ArrayList<String>());

        CoverageDatabase2 coverageDb = app.coreTasks.coverageDaos2;
        
        // zoomFactor is 1-based, so 1 selects the first ZoomLevel constant. Values below 1 or
        // above the count of constants throw ArrayIndexOutOfBoundsException.
        switch (ZoomLevel.values()[zoomFactor-1]) {
        case ZoomLevel.ZOOM_MAX:
            this.dao2g = coverageDb.coverage2g1000;
            this.dao3g = coverageDb.coverage2g8000;
            this.dao4g = coverageDb.coverage2g64000;
            break;
        case ZoomLevel.ZOOM_MID:
            this.dao2g = coverageDb.coverage3g1000;
            this.dao3g = coverageDb.coverage3g8000;
            this.dao4g = coverageDb.coverage3g64000;
            break;
        case ZoomLevel.ZOOM_NEAR:
            this.dao2g = coverageDb.coverage4g1000;
            this.dao3g = coverageDb.coverage4g8000;
            this.dao4g = coverageDb.coverage4g64000;
            break;
        case ZoomLevel.ZOOM_FAR:
            this.dao2g = coverageDb.coverageAggregated1000;
            this.dao3g = coverageDb.coverageAggregated8000;
            this.dao4g = coverageDb.coverageAggregated64000;
            break;
        default:
            this.dao2g = null;
            this.dao3g = null;
            this.dao4g = null;
        }
        
        // Tile records are one table for all zoom factors, unlike the three coverage tables.
        this.tileDao = coverageDb.heatMapTiles;

        // Two core threads and two maximum threads with zero keep-alive. Waiting tasks sit in a
        // BoundedBlockingQueue, and fetchTiles handles a refused submission by dropping the
        // pending key.
        this.executor = new ThreadPoolExecutor(threadPoolCoreSize,
                threadPoolMaxSize, 0, TimeUnit.SECONDS,
                new BoundedBlockingQueue<Runnable>(), new ThreadFactory() {

                    @Override
                    public final Thread newThread(final Runnable r) {
                        return new Thread(r);
                    }
                });

        tileQueue = new HeatMapClient();
        
        bounds = null;
        cachedLevel = -1;
    }
    
    
    /**
     * Tiles up to zoom 9 give level 7, zooms 10 to 12 give 4, and zoom 13 and above give 1. Trace
     * for tileZ 11: zoom becomes 12 and index 5, which is below 7 and at least 4, so the result is
     * 4. Trace for tileZ 3: zoom 4 gives index 13, so zoom is set to 8, index becomes 9 and the
     * result is 7. These ranges line up with the base zooms 8, 10 and 13 in keyFor.
     */
    static int zoomToLevel(int zoom) {
        // Maps a map zoom level to a coverage level (1, 4 or 7).
        // The block size of a coverage level is 500 * 2^level m.
        zoom++;
        // Capping at 17 makes any tileZ of 16 or more give index 0 and thus level 1.
        if (zoom > 17) {
            zoom = 17;
        }
        int index = 17-zoom;
        if (index > 7) {
            zoom = 8;
        }
        index = 17 - zoom;
        if (index < 7) {
            if (index >= 4) {
                zoom = 4;
            } else {
                zoom = 1;
            }
        } else {
            zoom = 7;
        }
        return zoom;
    }
    
    /**
     * Reads the blocks of the level's table that overlap the rectangle spanned by the two points
     * and turns each block into a WeightedPoint. Returns null when the level has no table. On a
     * reflection failure the error is logged and the points gathered so far are returned.
     */
    private List<WeightedPoint> queryTiles(GeoPoint leftTop, GeoPoint rightBottom, int level) {
        
        List<WeightedPoint> wpts = new LinkedList<WeightedPoint>();

        EntityCache<?> dao = null;
        switch (level) {
        // The cast requires the repository to be an EntityCache; a ClassCastException is not among
        // the caught exceptions.
        case level2g:
            dao = (EntityCache<?>)this.dao2g;
            break;
        case level3g:
            dao = (EntityCache<?>)this.dao3g;
            break;
        case level4g:
        	dao = (EntityCache<?>)this.dao4g;
            break;
        }
        
        // Null here means the level is not 1, 4 or 7, or the constructor found no table for the
        // zoom factor.
        if (dao == null) {
            return null;
        }
        
        Query query = new Query();
        
        Criterion c = dao.newCriteria();
        
        try {

            // The entity class needs a public no-argument constructor. The values of its LEFT,
            // RIGHT, TOP and BOTTOM fields, read from a fresh instance, are what the criteria
            // compare against.
            Class<?> daoClass = dao.getEntityClass();
            Object entity = daoClass.newInstance();
            
            // Together the four conditions keep a block whose left edge is below the second
            // longitude, right edge above the first, top above the first latitude and bottom below
            // the second latitude. That is, any block overlapping the rectangle is kept.
            query.addAndCondition(c.lessThan(daoClass.getField("LEFT").get(entity), rightBottom.longitudeE6));
            
            query.addAndCondition(c.greaterThan(daoClass.getField("RIGHT").get(entity), leftTop.longitudeE6));
            
            query.addAndCondition(c.greaterThan(daoClass.getField("TOP").get(entity), leftTop.latitudeE6));
            
            query.addAndCondition(c.lessThan(daoClass.getField("BOTTOM").get(entity), rightBottom.latitudeE6));
            
            List<?> points = dao.searchIndexed(query);

            // Getters are looked up by name once per query and invoked on each row. getLeft and
            // getBottom must return Integer, getDbValue Double and getRGBValue Integer, or the
            // casts fail.
            Method lft = daoClass.getMethod("getLeft");
            Method btm = daoClass.getMethod("getBottom");
            Method dbv = daoClass.getMethod("getDbValue");
            Method rgb = daoClass.getMethod("getRGBValue");
            
            for (Object p : points) {
                
                double lf = (Integer)lft.invoke(p);
                double bt = (Integer)btm.invoke(p);
                
                Double dbv0 = (Double)dbv.invoke(p);
                // The weight is clamped to 0 to 1, so 1.3 becomes 1.0. A null value stays null and
                // is passed on.
                if (dbv0 != null) {
                    if (dbv0 > 1.0) {
                        dbv0 = 1.0;
                    }
                    if (dbv0 < 0.0) {
                        dbv0 = 0.0;
                    }
                }
                
                Integer rgb_d = (Integer)rgb.invoke(p);
                
                // Each point is placed at its block's corner, with bottom as the first constructor
                // argument and left as the second.
                GeoPoint gp = new GeoPoint((int)bt, (int)lf);
                // The radius equals the block size: 2^1*500 = 1000 for level 1, 8000 for level 4
                // and 64000 for level 7.
                WeightedPoint wp = new WeightedPoint(gp, dbv0, (int)Math.pow(2, (double)level) * 500, rgb_d);
                wpts.add(wp);
            }
        } catch (SecurityException e) {
            this.app.appContext.errorLogger.log(e);
        } catch (NoSuchFieldException e) {
            this.app.appContext.errorLogger.log(e);
        } catch (IllegalArgumentException e) {
            this.app.appContext.errorLogger.log(e);
        } catch (IllegalAccessException e) {
            this.app.appContext.errorLogger.log(e);
        } catch (InvocationTargetException e) {
            this.app.appContext.errorLogger.log(e);
        } catch (NoSuchMethodException e) {
            this.app.appContext.errorLogger.log(e);
        } catch (InstantiationException e) {
            this.app.appContext.errorLogger.log(e);
        }
        
        return wpts;
    }
    
    /**
     * Returns true when nothing is recorded, when the tile maps to another level, or when the tile
     * widened by dd on every side is not fully inside bounds. Example: at level 1 dd is 1000, so a
     * tile whose scaled left edge is 7,000,500 needs bounds[0] of at most 6,999,500.
     */
    private synchronized boolean needsReload(int tileX, int tileY, int tileZ) {
        if(bounds == null) {
            return true;
        }

        double[] tb = GeoUtil.tileBounds(tileX, tileY, tileZ);

        // tileBounds values are multiplied by 1e6 and truncated to the scale of the E6 coordinates
        // used in the queries.
        int left = (int) (1000000 * tb[0]);
        int bottom = (int) (1000000 * tb[1]);
        int right = (int) (1000000 * tb[2]);
        int top = (int) (1000000 * tb[3]);
        
        int level = zoomToLevel(tileZ);
        // The margin is the block size with a minimum of 1000. loadTiles and updateBounds use the
        // same formula, so all three must agree for the containment test to hold.
        int dd = (int) (Math.max(500.0 * Math.pow(2.0, level), 1000));

        boolean needed = !((cachedLevel == level) && (left + (-1)*dd >= bounds[0] && bottom + (-1)*dd >= bounds[1] && right + 1*dd <= bounds[2] && top + 1*dd <= bounds[3]));

        return needed;

    }
    
    /**
     * Records an area of up to 7x7 tiles, one zoom level above the given tile and widened by the
     * margin, together with its level. Example: tile 100,50 at zoom 12 becomes 50,25 at zoom 11,
     * giving x 47..53 and y 22..28.
     */
    private synchronized void updateBounds(int tileX, int tileY, int tileZ) {

        // Go one zoom level up and cover the surrounding tiles.
        int x = tileX;
        int y = tileY;
        int z = tileZ;
        int tsz = 1;
        // Runs at most once because tsz starts at 1, and not at all at zoom 1, where the tile is
        // kept as is.
        while (tsz >  0 && z > 1) {
            x = x / 2;
            y = y / 2;
            z--;
            tsz--;
        }

        int minX = Math.max(x - 3, 0);
        // Tile indices are clamped to 0 below and to 2^z above.
        int maxX = (int) Math.min(x + 3, Math.pow(2.0, z));
        int minY = Math.max(y - 3, 0);
        int maxY = (int) Math.min(y + 3, Math.pow(2.0, z));

        // Left and bottom come from tile minX,maxY, and right and top from tile maxX,minY.
        double[] tb0 = GeoUtil.tileBounds(minX, maxY, z);
        double[] tb1 = GeoUtil.tileBounds(maxX, minY, z);

        int left = (int) (1000000 * tb0[0]);
        int bottom = (int) (1000000 * tb0[1]);
        int right = (int) (1000000 * tb1[2]);
        int top = (int) (1000000 * tb1[3]);
        
        // The level comes from the requested tile's zoom, not from the reduced z, so it matches
        // the level needsReload computes.
        int level = zoomToLevel(tileZ);
        app.appContext.logger.log("cache server tile x:" + tileX + " y:" + tileY + " z:" + tileZ + " " + level);
        int dd = (int) (Math.max(500.0 * Math.pow(2.0, level), 1000));

        this.bounds = new int[] {left + (-1)*dd, bottom + (-1)*dd, right + 1*dd, top + 1*dd};
        this.cachedLevel = level;
        
    }
    
    /**
     * Returns the points of the tile's level whose blocks overlap the tile widened by the margin,
     * so blocks starting up to one margin outside the tile are included. The result is null when
     * the level has no table.
     */
    final List<WeightedPoint> loadTiles(final int tileX, final int tileY, final int tileZ) {
        
        double[] tb = GeoUtil.tileBounds(tileX, tileY, tileZ);

        int left0 = (int) (1000000 * tb[0]);
        int bottom0 = (int) (1000000 * tb[1]);
        int right0 = (int) (1000000 * tb[2]);
        int top0 = (int) (1000000 * tb[3]);

        int level = zoomToLevel(tileZ);
        int dd = (int) (Math.max(500.0 * Math.pow(2.0, level), 1000));

        // These corners become queryTiles' first (smaller) and second (larger) point.
        GeoPoint left_bottom = new GeoPoint(left0 + (-1)*dd, bottom0 + (-1)*dd);

        GeoPoint right_top = new GeoPoint(right0 + 1*dd, top0 + 1*dd);
            
        List<WeightedPoint> tiles = queryTiles(left_bottom, right_top, level);
            
        return tiles;
    }
    
    
    /**
     * Returns the cached points of a tile, or starts a background download and returns null
     * when the tile is missing or expired.
     */
    @Override
    public final List<WeightedPoint> fetchTiles(final int tileX, final int tileY, 
            final int tileZ,  final long ver, final HeatMapTileProvider.FetchToken token) {
        
        // The map tile is reduced to its server tile, so every map tile under one server tile
        // shares one record and one download.
        final TileKey key = keyFor(tileX, tileY, tileZ);

        HeatMapTileEntity tile = this.tileDao.findById(key.toKey());
        if (tile != null) {
            // A successful download stores now plus one week, so this branch runs once that week
            // has passed. The record and the overlapping coverage rows are deleted, and control
            // then falls through to a new download.
            if (tile.getTimestamp() < System.currentTimeMillis()) {

                try {
                    // A SQLException from the lookup or the delete is logged, and the coverage
                    // rows are still removed.
                    HeatMapTileEntity tileEntity = this.tileDao.findById(key.toKey());
                    if (tileEntity != null) {
                        this.tileDao.deleteById(tileEntity);
                    }
                } catch (SQLException e) {
                    this.app.appContext.errorLogger.log(e);
                }
                
                int tlx = key.tileX;
                int tly = key.tileY;
                int tlz = key.tileZ;
                double[] tb = GeoUtil.tileBounds(tlx, tly, tlz);

                int left0 = (int) (1000000 * tb[0]);
                int bottom0 = (int) (1000000 * tb[1]);
                int right0 = (int) (1000000 * tb[2]);
                int top0 = (int) (1000000 * tb[3]);

                // The level comes from the server tile's zoom (8, 10 or 13 give 7, 4 or 1), which
                // always equals the level of the requested map tile.
                int level = zoomToLevel(tlz);

                // Deletion uses the server tile's own edges without the margin, unlike loadTiles.
                GeoPoint left_bottom = new GeoPoint(left0, bottom0);
                GeoPoint right_top = new GeoPoint(right0, top0);

                // remove the expired coverage data of this tile
                Repository<?> dao = null;
                switch (level) {
                    case level2g:
                        dao = this.dao2g;
                        break;
                    case level3g:
                        dao = this.dao3g;
                        break;
                    case level4g:
                    	dao = this.dao4g;
                        break;
                    default:
                        break;
                }
                if (dao != null) {
                    Criterion c = dao.newCriteria();
                    Query query = new Query();
                    try {
                        Class<?> daoClass = dao.getEntityClass();
                        Object entity = daoClass.newInstance();

                        query.addAndCondition(c.lessThan(daoClass.getField("LEFT").get(entity), right_top.longitudeE6));

                        query.addAndCondition(c.greaterThan(daoClass.getField("RIGHT").get(entity), left_bottom.longitudeE6));

                        query.addAndCondition(c.greaterThan(daoClass.getField("TOP").get(entity), left_bottom.latitudeE6));

                        query.addAndCondition(c.lessThan(daoClass.getField("BOTTOM").get(entity), right_top.latitudeE6));

                        // Deletion uses the same overlap conditions as queryTiles, so blocks that
                        // only partly touch the server tile are removed too.
                        dao.delete(query);
                        // The delete flushes the dao's cache and empties it, so the next tile
                        // loads its area into the cache again.
                        cachedLevel = -1;
                        
                    } catch (SecurityException e) {
                        this.app.appContext.errorLogger.log(e);
                    } catch (NoSuchFieldException e) {
                        this.app.appContext.errorLogger.log(e);
                    } catch (InstantiationException e) {
                        this.app.appContext.errorLogger.log(e);
                    } catch (IllegalAccessException e) {
                        this.app.appContext.errorLogger.log(e);
                    }
                }
            } else {
                // Holding the lock keeps the reload check, updateBounds and the area query
                // together, under the same lock needsReload and updateBounds use.
                synchronized (this) {
                    if (this.needsReload(tileX, tileY, tileZ)) {
                        
                        updateBounds(key.tileX, key.tileY, key.tileZ);

                        GeoPoint left_bottom = new GeoPoint(bounds[0], bounds[1]);
                        GeoPoint right_top = new GeoPoint(bounds[2], bounds[3]);

                        Repository<?> dao = null;
                        // The table is picked by cachedLevel, which updateBounds has just set from
                        // the tile's zoom.
                        switch (cachedLevel) {
                            case level2g:
                                dao = this.dao2g;
                                break;
                            case level3g:
                                dao = this.dao3g;
                                break;
                            case level4g:
                            	dao = this.dao4g;
                                break;
                            default:
                                break;
                        }
                        if (dao != null) {
                            Criterion c = dao.newCriteria();
                            Query query = new Query();
                            try {
                                Class<?> daoClass = dao.getEntityClass();
                                Object entity = daoClass.newInstance();

                                query.addAndCondition(c.lessThan(daoClass.getField("LEFT").get(entity), right_top.longitudeE6));

                                query.addAndCondition(c.greaterThan(daoClass.getField("RIGHT").get(entity), left_bottom.longitudeE6));

                                query.addAndCondition(c.greaterThan(daoClass.getField("TOP").get(entity), left_bottom.latitudeE6));

                                query.addAndCondition(c.lessThan(daoClass.getField("BOTTOM").get(entity), right_top.latitudeE6));

                                // Only the size of the result is used, in the log line below.
                                List<?> data = dao.find(query);

                                this.app.appContext.logger.log("*** Precache:" + data.size() + " points, level: " + cachedLevel + " " + left_bottom + " " + right_top);
                            } catch (SecurityException e) {
                                this.app.appContext.errorLogger.log(e);
                            } catch (NoSuchFieldException e) {
                                this.app.appContext.errorLogger.log(e);
                            } catch (IllegalArgumentException e) {
                                this.app.appContext.errorLogger.log(e);
                            } catch (IllegalAccessException e) {
                                this.app.appContext.errorLogger.log(e);
                            } catch (InstantiationException e) {
                                this.app.appContext.errorLogger.log(e);
                            }
                        }                
                    }
                }
                
                // Runs outside the lock. The points come from the tile's own area plus margin, not
                // from the recorded bounds.
                List<WeightedPoint> tiles = loadTiles(tileX, tileY, tileZ);
                return tiles;
            }
        }
        
        // Not in cache -> request heatmap related to given area ...

        if (!pendingTiles.contains(key.toKey())) {
            // Only the first request for a server tile queues a download. Later requests return
            // null until the key is removed.
            pendingTiles.add(key.toKey());
        } else {
            return null;
        }
        // Locking on the executor keeps the shutdown check and the submission from interleaving
        // with release.
        synchronized (this.executor) {
            if (!this.executor.isShutdown()) {
                try {
                    this.executor.execute(new Runnable() {

                        @Override
                        public final void run() {
                            try {
                                // Start and end events are published on every run. The end event
                                // comes from the finally block, so it is sent even when the task
                                // fails.
                                app.subscribers.serverHeatMapsSubscriber.publish(ServerHeatMapsSubscriber.Message.MSG_LOAD_START);
                                int result;
                                long timestamp = 0;
                                HeatMapTileEntity tile;
                                Client client = app.persistence.clientRegistry.getCurrentClient();
                                boolean valid = true;
                                // Without a current client the download is skipped, but locally
                                // stored points are still read and delivered.
                                if (client != null) {
                                    TileKey key = keyFor(tileX, tileY, tileZ);
                                    
                                    double[] tb = GeoUtil.tileBounds(key.tileX, key.tileY, key.tileZ);
                                    
                                    int left0 = (int) (1000000 * tb[0]);
                                    int bottom0 = (int) (1000000 * tb[1]);
                                    int right0 = (int) (1000000 * tb[2]);
                                    int top0 = (int) (1000000 * tb[3]);

                                    long now = System.currentTimeMillis();
                                    
                                    int level = zoomToLevel(key.tileZ);
                                    int day;
                                    synchronized (HeatMapTileLoader.this.now) {
                                        HeatMapTileLoader.this.now.setTimeInMillis(now);
                                        // Counts months since the epoch. March 2010 gives
                                        // (2010-2009)*12 + (2-0) + 1 = 15, because Calendar months
                                        // start at 0.
                                        day = (HeatMapTileLoader.this.now.get(Calendar.YEAR) - epoch.get(Calendar.YEAR)) * 12 + (HeatMapTileLoader.this.now.get(Calendar.MONTH) - epoch.get(Calendar.MONTH)) + 1;
                                    }
                                    
                                    double pow = Math.pow(2.0, level);
                                    
                                    try {

                                        // The request area is the server tile widened by one block
                                        // size, for example 8000 at level 4, matching the margin
                                        // used when reading.
                                        int d = (int) (500 * pow);

                                        result = tileQueue.requestHeatMap(left0 + d * (-1), right0 + 1 * d, bottom0 + d * (-1), top0 + 1 * d, day, d, client);
                                        
                                        switch (result) {
                                        case HeatMapClient.Result.SUCCESS:
                                            valid = true;
                                            // One week in milliseconds is 604,800,000, which fits
                                            // in an int.
                                            long week = 1000 * 60 * 60 * 24 * 7;
                                            timestamp = now + week;
                                            break;
                                        case HeatMapClient.Result.PERMANENT_ERROR:
                                        case HeatMapClient.Result.TEMPORARY_ERROR:
                                            valid = false;
                                            timestamp = 0;
                                            break;
                                        // Any other result also leaves the tile without a record,
                                        // so a later fetch requests it again.
                                        default:
                                            timestamp = 0;
                                            valid = false;
                                        }
                                        // Only a successful download marks the tile as loaded
                                        if (valid) {
                                            // Mark timestamp
                                            tile = tileDao.createEntity();
                                            // Uses the same format as TileKey.toKey, so fetchTiles
                                            // finds this record.
                                            tile.setKey(key.tileX + "." + key.tileY + "." + key.tileZ);
                                            tile.setTimestamp(timestamp);
                                            tile.setFailedLoading(false);
                                            tileDao.cache(tile);
                                            tileDao.discard(tile);
                                        }
                                        
                                        // Explicitly flush the cached coverage data to the database.

                                        CoverageDatabase2 coverageDatabase = app.coreTasks.coverageDaos2;

                                        // The four table groups and the tile records are flushed
                                        // in separate try blocks. A failure in one group is
                                        // logged, and the others are still written.
                                        if (coverageDatabase != null && coverageDatabase.db != null) {
                                         

                                            try {
                                                ((EntityCache<?>)coverageDatabase.coverage2g1000).flushEntities();
                                                ((EntityCache<?>)coverageDatabase.coverage2g8000).flushEntities();
                                                ((EntityCache<?>)coverageDatabase.coverage2g64000).flushEntities();
                                            } catch (Exception e1) {
                                                NxCore.getInstance().appContext.logger.log("FlushDaos failed... global coverage 2g data lost");
                                            }
                                            try {
                                                ((EntityCache<?>)coverageDatabase.coverage3g1000).flushEntities();
                                                ((EntityCache<?>)coverageDatabase.coverage3g8000).flushEntities();
                                                ((EntityCache<?>)coverageDatabase.coverage3g64000).flushEntities();
                                            } catch (Exception e1) {
                                                NxCore.getInstance().appContext.logger.log("FlushDaos failed... global coverage 3g data lost");
                                            }
                                            try {
                                                ((EntityCache<?>)coverageDatabase.coverage4g1000).flushEntities();
                                                ((EntityCache<?>)coverageDatabase.coverage4g8000).flushEntities();
                                                ((EntityCache<?>)coverageDatabase.coverage4g64000).flushEntities();
                                            } catch (Exception e1) {
                                                NxCore.getInstance().appContext.logger.log("FlushDaos failed... global coverage 4g data lost");
                                            }
                                            try {
                                                ((EntityCache<?>)coverageDatabase.coverageAggregated1000).flushEntities();
                                                ((EntityCache<?>)coverageDatabase.coverageAggregated8000).flushEntities();
                                                ((EntityCache<?>)coverageDatabase.coverageAggregated64000).flushEntities();
                                            } catch (Exception e1) {
                                                NxCore.getInstance().appContext.logger.log("FlushDaos failed... global coverage aggregated data lost");
                                            }
                                            try {
                                                ((BaseCacheDao<?>) coverageDatabase.heatMapTiles).flushAll();
                                            } catch (Exception e1) {
                                                NxCore.getInstance().appContext.logger.log("FlushDaos failed... global coverage tiles data lost");
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Request and flush failures are logged here, and delivery
                                        // below still runs.
                                        app.appContext.logger.log(e);
                                    }
                                }

                                // Points are read and sent to the provider whatever the request
                                // result, tagged with the ver passed to fetchTiles.
                                List<WeightedPoint> points = loadTiles(tileX, tileY, tileZ);
                                HeatMapTileProvider.loadTiles(token.provider, points, tileX, tileY, tileZ, ver);

                                // The key is removed only after delivery, so a repeated fetch
                                // while the task runs returns null instead of queueing a second
                                // download.
                                pendingTiles.remove(key.toKey());
                                
                            } catch (InterruptedException e) {
                                app.appContext.logger.log("tile download interrupted");
                            } finally {
                                app.subscribers.serverHeatMapsSubscriber.publish(ServerHeatMapsSubscriber.Message.MSG_LOAD_END);
                            }

                        }

                        
                    });
                } catch (RejectedExecutionException e) {
                    // A refused submission, or one after shutdown, drops the key so a later fetch
                    // can try again.
                    pendingTiles.remove(key.toKey());
                }
            } else {
                pendingTiles.remove(key.toKey());
            }
        }
        
        return null;

        
    }

    @Override
    public final boolean isReady() {
        // Always reports not ready.
        return false;
    }

    /**
     * Reduces a map tile to its server tile by halving x and y until the zoom reaches 8, 10 or 13.
     * Example: tile 17000,11000 at zoom 15 has base 13 and becomes 4250,2750,13. Zooms below 8
     * give a negative difference, so the tile is returned unchanged.
     */
    final TileKey keyFor(final int tileX, final int tileY, final int tileZ) {
        
        int x = tileX;
        int y = tileY;
        int z = tileZ;
        
        // Server tiles are stored on the zoom levels 8, 10 and 13
        int baseZoom = tileZ <= 9 ? 8 : (tileZ <= 12 ? 10 : 13);
             
        int diff = tileZ - baseZoom;
        
        if (diff > 0) {
            int cnt = 0;
            while (cnt < diff) {
                x = x / 2;
                y = y / 2;
                z--;
                cnt++;
            }
        }
       
        return new TileKey(x, y, z);
    }

    @Override
    public final void release() {
        synchronized (this.executor) {
            try {
                // shutdownNow also interrupts running downloads, and later fetches of missing
                // tiles drop their key and return null.
                this.executor.shutdownNow();
            } catch (Exception e) {
                NxCore.getInstance().appContext.logger.log(e);
            }
        }

    }

}

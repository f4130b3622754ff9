package ch.dorlevan.nxdroid.core.tiles;

import java.util.List;

/**
 * Supplies the {@link WeightedPoint}s for a tile
 */
public interface TileSource {

    /**
     * A null result makes getTile return no tile and skip rendering and caching.
     */
    List<WeightedPoint> fetchTiles(int xCoord, int yCoord, int zoom, long version, HeatMapTileProvider.FetchToken token);

    boolean isReady();

    void release();
}

package ch.dorlevan.nxdroid.core.tiles;

import java.util.List;

/**
 * Takes a {@link List} of {@link WeightedPoint}s and uses x/y/zoom to render them
 * into a {@link TileEntry}
 */
public interface TileRenderer {

    /**
     * The returned entry's key is used as the cache key, so it must come from the same x, y and
     * zoom.
     */
    TileEntry renderTile(List<WeightedPoint> weightedPoints, int xCoord, int yCoord, int zoom);

}

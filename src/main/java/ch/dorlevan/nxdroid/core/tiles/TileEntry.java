/*
 * Pairs a tile with its cache key, e.g. (3, 5, 7) gives "3.5.7"; a null tile serves as a key only.
 */
package ch.dorlevan.nxdroid.core.tiles;

import com.google.android.gms.maps.model.Tile;

public final class TileEntry {
    String key;
    Tile tile;

    public TileEntry(int xCoord, int yCoord, int zoom, Tile tile) {
        this.tile = tile;
        this.key = xCoord + "." + yCoord + "." + zoom;
    }
}

// Stand-in for Google Play services' client API (not on these machines): hands a tile overlay its tiles.
package com.google.android.gms.maps.model;

public interface TileProvider {
    /** Called off the main thread; null means the tile is not available yet. */
    Tile getTile(int x, int y, int zoom);
}

/*
 * Pairs a tile source with a renderer; HeatMapController installs both together.
 */
package ch.dorlevan.nxdroid.core.tiles;

public interface SourceFactory {
    TileSource createSource();
    TileRenderer createRenderer();
}

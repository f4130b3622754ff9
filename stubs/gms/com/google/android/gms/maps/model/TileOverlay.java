// Stand-in for Google Play services' client API (not on these machines): a tile overlay a GoogleMap holds.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    private final Runnable clearCache;

    /**
     * Stand-in plumbing: made by GoogleMap.addTileOverlay, which keeps the fetched tiles and
     * passes the action that drops them and fetches the visible ones again.
     */
    public TileOverlay(Runnable clearCache) {
        this.clearCache = clearCache;
    }

    public void clearTileCache() {
        clearCache.run();
    }
}

package ch.dorlevan.nxdroid.core.geo;

import ch.dorlevan.nxdroid.core.tiles.TileEntry;

import java.util.LinkedHashMap;
import java.util.Map;

/** Least recently used cache of {@link ch.dorlevan.nxdroid.core.tiles.TileEntry}s
 * holding at most 20 entries, kept in access order.
 */
public final class LruCache extends LinkedHashMap<String, TileEntry> {
    private int maxEntries = 20;	

    public LruCache() {
        // The true flag orders entries by access, so get counts as a use. The capacity of 22 and
        // load factor of 0.1 are only sizing hints.
        super(22, 0.1f, true); 
    }

    @Override
    protected final boolean removeEldestEntry(final Map.Entry<String, TileEntry> eldest) {
    	// After an insert pushes the size past 20, the least recently used entry is dropped here.
    	// The method returns false because the removal has already been done.
    	if (size() > maxEntries){
    		remove(eldest.getKey());
    	}
    	return false;
    }

}

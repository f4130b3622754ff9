/*
 * Immutable tile address compared by x, y and zoom, so it can serve as a hash key.
 */
package ch.dorlevan.nxdroid.core.geo;

import android.graphics.Point;

/** Tile coordinates together with their zoom level.
 */
public final class TileKey {
		public final int x;
		public final int y;
		public final int zoom;
		public TileKey(final int x, final int y, final int zoom){
			this.x = x;
			this.y = y;
			this.zoom = zoom;
		}
		public TileKey(final Point point){
			// Zoom 21 matches the grid of 2^21 units per axis produced by GeoUtil.latLngToPoint.
			this(point.x, point.y, 21);
		}
		
		@Override
		public final boolean equals(Object o) {
			boolean out = false;
			if (o instanceof TileKey){
				TileKey op = (TileKey)o;
				if (op.x == this.x && op.y == this.y && op.zoom == this.zoom){
					out = true;
				}
			}
			return out;
		}

		@Override
		public final int hashCode() {
			final int prime = 71;
			int result = 0;
			// Example: x 1, y 2, zoom 3 gives 1 + 497 = 498, then 498 * 71 + 2 = 35360, then 35360
			// * 71 + 3 = 2510563; equal keys always hash alike.
			result = prime * result + x + 7 * 71;
			result = prime * result + y;
			result = prime * result + zoom;
			return result;
		}
		
		@Override
		public final String toString(){
			return "("+x+","+y+","+zoom+")";
		}
	}

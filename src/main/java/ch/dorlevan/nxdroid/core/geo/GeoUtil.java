/*
 * Converts between geographic coordinates and Web Mercator tile space.
 */
package ch.dorlevan.nxdroid.core.geo;

import android.graphics.Point;

public final class GeoUtil {

    public static Point latLngToPoint(double latitude, double longitude) {
        Point out = new Point();
        double latitudeRad = latitude * (Math.PI / 180);
        // Web Mercator projection. Example: latitude 0, longitude 0 gives lat2y = (1 - ln(1)/π) /
        // 2 = 0.5, so x = y = 1048576, the centre of the grid.
        double lat2y = (1 - (Math.log(Math.tan(latitudeRad) + 1
                / Math.cos(latitudeRad)) / Math.PI)) / 2;
        // 2^21 units per axis, matching zoom level 21
        out.x = (int) Math.floor((180 + longitude) / 360 * 2097152.0);
        out.y = (int) Math.floor(lat2y * 2097152.0);

        return out;
    }

    /**
     * Returns the bounds of a tile as latitude and longitude pairs.
     * 
     * @return [minimum latitude, minimum longitude, maximum latitude, maximum longitude]
     */
    public static double[] tileBounds(int x, int y, int zoom) {
        double n = Math.pow(2, zoom);
        double long1 = ((double) x) / n * 360.0 - 180.0;
        // In 2 * y / n the int product is divided by the double n, so the division is not
        // truncated.
        double lat1 = Math.atan(Math.sinh(Math.PI * (1 - 2 * y / n)))
                * 180 / Math.PI;
        double long2 = ((double) (x + 1)) / n * 360.0 - 180.0;
        double lat2 = Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + 1) / n)))
                * 180 / Math.PI;
        double rbl = lat1, rbr = long1, rtl = lat2, rtr = long2;

        // Tile y grows southward, so lat1 is the larger latitude and gets swapped into the maximum
        // slot. For zoom 0, tile (0, 0) gives about [-85.05, -180, 85.05, 180].
        if (!(lat1 < lat2)) {
            rbl = lat2;
            rtl = lat1;
        }
        if (!(long1 < long2)) {
            rbr = long2;
            rtr = long1;
        }
        double[] out = { rbl, rbr, rtl, rtr };
        return out;
    }
}

/*
 * Input to TileRenderer. BitmapTileRenderer reads weight in alpha mode and color in other modes,
 * and reads radius in the same E6 units as the point's coordinates. The three-argument constructor
 * leaves color null.
 */
package ch.dorlevan.nxdroid.core.tiles;

import ch.dorlevan.nxdroid.core.geo.GeoPoint;

/**
 * Represents a point with a certain weight and radius
 */
public final class WeightedPoint {
    public GeoPoint point;
    public Double weight;
    public Integer color;
    public int radius;

    public WeightedPoint(GeoPoint point, Double weight, int radius) {
        this(point, weight, radius, null);
    }

    public WeightedPoint(GeoPoint point, Double weight, int radius, Integer color) {
        this.point = point;
        this.weight = weight;
        this.radius = radius;
        this.color = color;
    }
}

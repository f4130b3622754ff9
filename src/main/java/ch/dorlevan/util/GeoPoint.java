/*
 * Stores a coordinate as integer microdegrees. Latitude is clamped to plus or minus 80 and
 * longitude is wrapped into (-180, 180], so a longitude of 190 becomes -170 and is stored as
 * -170000000.
 */
package ch.dorlevan.util;

public final class GeoPoint {
  public int latitudeE6;
  public int longitudeE6;

  public GeoPoint(double latitude, double longitude) {
    if (latitude < -80.0) {
      latitude = -80.0;
    } else if (latitude > 80.0) {
      latitude = 80.0;
    }

    this.latitudeE6 = (int) (latitude * 1000000.0);

    longitude = longitude % 360.0;
    if (longitude <= -180) {
      longitude = longitude + 360.0;
    } else if (longitude > 180) {
      longitude = longitude - 360.0;
    }

    this.longitudeE6 = (int) (longitude * 1E6);
  }
}

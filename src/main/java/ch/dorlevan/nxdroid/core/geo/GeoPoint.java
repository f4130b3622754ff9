package ch.dorlevan.nxdroid.core.geo;

/**
 * A point on the map in microdegrees (degrees times 1E6). Two points with the same coordinates
 * are equal, so a point can key a map of blocks.
 */
public final class GeoPoint {
	public final int latitudeE6;
	public final int longitudeE6;

	public GeoPoint(final int latitudeE6, final int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	/**
	 * From degrees; rounded to the nearest microdegree.
	 */
	public GeoPoint(final double latitude, final double longitude) {
		this((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
	}

	public double getLatitude() {
		return latitudeE6 / 1E6;
	}

	public double getLongitude() {
		return longitudeE6 / 1E6;
	}

	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof GeoPoint)) {
			return false;
		}
		GeoPoint p = (GeoPoint) o;
		return p.latitudeE6 == latitudeE6 && p.longitudeE6 == longitudeE6;
	}

	@Override
	public int hashCode() {
		return 31 * latitudeE6 + longitudeE6;
	}

	@Override
	public String toString() {
		return latitudeE6 + "," + longitudeE6;
	}
}

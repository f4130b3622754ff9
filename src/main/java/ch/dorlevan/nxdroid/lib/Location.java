package ch.dorlevan.nxdroid.lib;

/**
 * A place given by latitude and longitude in degrees and the horizontal accuracy in meters. Any of
 * the three values may be null when it is not known.
 */
public final class Location {
	private final Double latitude;
	private final Double longitude;
	private final Double horizontalAccuracy;

	public Location(Double latitude, Double longitude, Double horizontalAccuracy) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.horizontalAccuracy = horizontalAccuracy;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public Double getHorizontalAccuracy() {
		return horizontalAccuracy;
	}
}

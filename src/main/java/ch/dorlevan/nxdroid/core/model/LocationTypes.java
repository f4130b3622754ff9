/*
 * Holds two enums describing a location fix, each convertible to text and to a parcel integer.
 * LocationSource uses codes 0 to 3, while LocationProvider uses 0, 1, 2, 4, 8 and 255; in both,
 * fromParcel turns null into unknown and any unlisted number into other.
 */
package ch.dorlevan.nxdroid.core.model;

/**
 * This class holds the possible values for the provider and source attribute
 * that can be assigend to a location
 */
public final class LocationTypes {
	/**
	 * the location source specifies if (and what) position has been used for
	 * gaining the location information
	 */
	public enum LocationSource {
		none, gps, network, network_gps, other, unknown;

		@Override
		public final String toString() {
			switch (this) {
			case none:
				return "none";
			case gps:
				return "gps";
			case network:
				return "network";
			case network_gps:
				return "network/gps";
			case other:
				return "other";
			}
			// Only unknown reaches here, so it prints as an empty string.
			return "";
		}

		public static int toParcel(LocationSource source) {
			// A null source is treated as unknown, which falls through to 99 like other.
			if (source == null) {
				source = unknown;
			}
			switch (source) {
			case none:
				return 0;
			case gps:
				return 1;
			case network:
				return 2;
			case network_gps:
				return 3;
			}
			return 99;
		}

		public static LocationSource fromParcel(Integer para) {
			if (para == null) {
				return unknown;
			}
			switch (para) {
			case 0:
				return none;
			case 1:
				return gps;
			case 2:
				return network;
			case 3:
				return network_gps;
			}
			// This also covers 99, so unknown and other both read back as other.
			return other;
		}
	}

	/**
	 * the location provider specifies the source of the location
	 */
	public enum LocationProvider {
		none, gps, network, user, fused, other, unknown;

		/**
		 * Null means no provider; matching ignores case, so "GPS" gives gps, and any unmatched
		 * name, including "user", gives other.
		 */
		public static LocationProvider fromString(String location) {
			if (location == null) {
				return LocationProvider.none;
			} else if (location.equalsIgnoreCase("gps")) {
				return LocationProvider.gps;
			} else if (location.equalsIgnoreCase("network")) {
				return LocationProvider.network;
			} else if (location.equalsIgnoreCase("fused")) {
				return LocationProvider.fused;
			} else {
				return LocationProvider.other;
			}
		}

		@Override
		public final String toString() {
			switch (this) {
			case none:
				return "none";
			case gps:
				return "gps";
			case network:
				return "network";
			case user:
				return "user";
			case fused:
				return "fused";
			case other:
				return "other";
			}
			return "";
		}

		public static int toParcel(LocationProvider source) {
			if (source == null) {
				// Null is written as 0, the same code as none.
				return 0;
			}
			switch (source) {
			case none:
				return 0;
			case gps:
				return 1;
			case network:
				return 2;
			case user:
				return 4;
			case fused:
				return 8;
			case other:
				// 255 is also the fallback below for unknown, so both read back as other.
				return 255;
			}
			return 255;
		}

		public static LocationProvider fromParcel(Integer para) {
			if (para == null) {
				return unknown;
			}
			switch (para) {
			case 0:
				return none;
			case 1:
				return gps;
			case 2:
				return network;
			case 4:
				return user;
			case 8:
				return fused;
			}
			return other;
		}
	}
}

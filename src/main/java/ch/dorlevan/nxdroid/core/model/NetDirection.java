/*
 * Marks whether a transfer goes up or down, giving PUT for upload and GET for download, plus
 * parcel codes 1 and 2 that fromParcel reverses.
 */
package ch.dorlevan.nxdroid.core.model;

/**
 * represents the direction of the network packets of this test/measurement (up-
 * or down-load)
 */
public enum NetDirection {
	Up, Down;

	public final String getHttpMethod() {
		switch (this) {
		case Up:
			return "PUT";
		case Down:
			return "GET";
		}
		return "";
	}

	public static int toParcel(NetDirection netDirection) {
		switch (netDirection) {
		case Up:
			return 1;
		case Down:
			return 2;
		}
		return 99;
	}

	public static NetDirection fromParcel(Integer para) {
		// A null code yields null, and any number other than 1 or 2 throws.
		if (para == null) {
			return null;
		}
		switch (para) {
		case 1:
			return Up;
		case 2:
			return Down;
		}
		throw new IllegalStateException("Unknown NetDirection parcel value " + para);
	}
}

/*
 * Converts call direction between the enum, integer codes 1 and 2, case-insensitive "moc"/"mtc"
 * text and upper-case display text. Decoding throws IllegalStateException for unknown values.
 */
package ch.dorlevan.nxdroid.core.model;

public enum CallDirection {

	Moc,
	Mtc;

	public static int toInt(final CallDirection direction) {
		int cd;
		switch (direction) {
		case Moc:
			cd = 1;
			break;
		case Mtc:
			cd = 2;
			break;
		default:
			cd = 99;
			break;
		}
		return cd;
	}

	/**
	 * Null maps to null, and any code other than 1 or 2 throws, so only codes produced by toInt
	 * decode.
	 */
	public static CallDirection fromInteger(final Integer code) {
		if (code == null)
			return null;
		switch (code.intValue()) {
		case 1:
			return Moc;
		case 2:
			return Mtc;
		default:
			throw new IllegalStateException(
					"Unknown CallDirection parcel value " + code);
		}
	}

	public static CallDirection fromString(final String code) {
		if (code.equalsIgnoreCase("moc"))
			return Moc;
		if (code.equalsIgnoreCase("mtc"))
			return Mtc;
		throw new IllegalStateException("Unknown CallDirection string value "
				+ code);
	}

	@Override
	public final String toString() {
		String cd;
		switch (this) {
		case Moc:
			cd = "MOC";
			break;
		case Mtc:
			cd = "MTC";
			break;
		default:
			cd = "";
			break;
		}
		return cd;
	}
}

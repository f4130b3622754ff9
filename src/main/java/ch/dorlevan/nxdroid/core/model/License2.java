/*
 * Converts the two license kinds between the enum, lowercase text names and parcel integers 1 and
 * 2; fromString accepts what toString produces, and fromParcel reverses toParcel for both
 * constants.
 */
package ch.dorlevan.nxdroid.core.model;

/**
 * The license type: QoE (passive) or QoS (active).
 */
public enum License2 {
	QoE, QoS;

	/**
	 * Matching is case-sensitive and also accepts the aliases "passive" and "active"; any other
	 * text, such as "QoE", throws.
	 */
	public static License2 fromString(String licenseName) {
		if (licenseName.equals("passive") || licenseName.equals("qoe")) {
			return License2.QoE;
		} else if (licenseName.equals("active") || licenseName.equals("qos")) {
			return License2.QoS;
		}
		throw new IllegalStateException("Unknown License value " + licenseName);
	}

	@Override
	public final String toString() {

		switch (this) {
		case QoE:
			return "qoe";
		case QoS:
			return "qos";
		}
		throw new IllegalStateException("Unknown License value (toString method) ");
	}

	public static int toParcel(License2 license) {
		switch (license) {
		case QoE:
			return 1;
		case QoS:
			return 2;
		}
		return 99;
	}

	public static License2 fromParcel(Integer para) {
		if (para == null) {
			return null;
		}
		switch (para) {
		case 1:
			return License2.QoE;
		case 2:
			return License2.QoS;
		}
		throw new IllegalStateException("Unknown License parcel value " + para);
	}
}

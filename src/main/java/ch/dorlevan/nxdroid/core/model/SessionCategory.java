package ch.dorlevan.nxdroid.core.model;

/**
 * The kind of log session: QoE for the passive log, QoS for an active test job.
 */
public enum SessionCategory {
	QoE, QoS;

	public static int toInt(SessionCategory category) {
		return category == QoS ? 2 : 1;
	}

	/**
	 * null reads as null; any code other than 2 reads as QoE.
	 */
	public static SessionCategory fromInteger(Integer code) {
		if (code == null) {
			return null;
		}
		return code == 2 ? QoS : QoE;
	}
}

package ch.dorlevan.nxdroid.core.model;

import android.telephony.TelephonyManager;

import ch.dorlevan.nxdroid.core.NxCore;

/**
 * This class maps telephony network types to general network types
 */
public enum NetworkType2 {
	GSM, CDMA, None, Unknown;

	/**
	 * creates this network type object from the telephony manager network type
	 * 
	 * @param type
	 *            int representing the internally used network type
	 * @return interpreted network type (this network type object)
	 */
	public static NetworkType2 fromTelephonyType(int type) {
		// The result depends on NxCore state as well as on the type. The same input can give None
		// or Unknown at different times.
		switch (type) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return NetworkType2.CDMA;

		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_LTE:
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case 30:
			return NetworkType2.GSM;

		case TelephonyManager.NETWORK_TYPE_UNKNOWN: // no mobile network
			if (NxCore.connected && !NxCore.initialized) {
				// connected but not yet initialized: report None rather
				// than Unknown
				return NetworkType2.None;
			}
		// The UNKNOWN case falls through to here unless the core is connected but not yet
		// initialized.
		default:
			return NetworkType2.Unknown;
		}
	}

	@Override
	public final String toString() {

		switch (this) {
		case GSM:
			return "GSM";
		case CDMA:
			return "CDMA";
		case None:
			return "None";
		case Unknown:
			return "Unknown";
		}
		return "";
	}
}

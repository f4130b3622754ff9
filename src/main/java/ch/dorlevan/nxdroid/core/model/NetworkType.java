/*
 * Represents the radio generation as an enum, a one-byte code and lower-case text, and derives it
 * from TelephonyManager network types. toCode and fromInteger are inverses for None and 2g to 4g,
 * and both send everything else to 0xff or Unknown. So toCode(Unknown) gives 255, which decodes
 * back to Unknown.
 */
package ch.dorlevan.nxdroid.core.model;

import android.telephony.TelephonyManager;

import ch.dorlevan.nxdroid.core.NxCore;

public enum NetworkType {
	_2g, _3g, _4g, None, Unknown;

	public static int toCode(final NetworkType type) {
		if (type == null)
			return 0xff;
		switch (type) {
		case None:
			return 0x00;
		case _2g:
			return 0x01;
		case _3g:
			return 0x02;
		case _4g:
			return 0x03;
		default:
			return 0xff;
		}
	}

	/**
	 * 1xRTT counts as 2g and the CDMA, EVDO and eHRPD types count as 3g here, unlike
	 * ConnectivityHelper.NetworkGeneration. The raw value 30 also counts as 3g.
	 */
	public static NetworkType fromRadioType(final int radioType) {
		switch (radioType) {
		case TelephonyManager.NETWORK_TYPE_1xRTT: // 7
		case TelephonyManager.NETWORK_TYPE_EDGE: // 2
		case TelephonyManager.NETWORK_TYPE_GPRS: // 1
			return NetworkType._2g;

		case TelephonyManager.NETWORK_TYPE_HSDPA: // 8
		case TelephonyManager.NETWORK_TYPE_UMTS: // 3
		case TelephonyManager.NETWORK_TYPE_HSPA: // 10

		case TelephonyManager.NETWORK_TYPE_CDMA: // 4
		case TelephonyManager.NETWORK_TYPE_EHRPD: // 14
		case TelephonyManager.NETWORK_TYPE_EVDO_0: // 5
		case TelephonyManager.NETWORK_TYPE_EVDO_A: // 6
		case TelephonyManager.NETWORK_TYPE_EVDO_B: // 12
		case TelephonyManager.NETWORK_TYPE_HSPAP: // 15
		case TelephonyManager.NETWORK_TYPE_HSUPA: // 9
		case 30:
			return NetworkType._3g;

		case TelephonyManager.NETWORK_TYPE_LTE: // 13
			return NetworkType._4g;

		case TelephonyManager.NETWORK_TYPE_IDEN: // 11
			return NetworkType.Unknown;
		case TelephonyManager.NETWORK_TYPE_IWLAN: // 18
			return NetworkType.Unknown;

		case TelephonyManager.NETWORK_TYPE_UNKNOWN: // 0
			// An unknown radio type means None only while NxCore.connected is true and
			// NxCore.initialized is false; otherwise it falls through to Unknown.
			if (NxCore.connected && !NxCore.initialized) {
				return NetworkType.None;
			}
			// fall through
		default:
			return NetworkType.Unknown;
		}
	}

	public static NetworkType fromInteger(Integer code) {
		if (code == null)
			return Unknown;
		switch (code.intValue()) {
		case 0:
			return NetworkType.None;
		case 1:
			return _2g;
		case 2:
			return _3g;
		case 3:
			return _4g;
		default:
			return Unknown;
		}
	}

	@Override
	public final String toString() {
		switch (this) {
		case _2g:
			return "2g";
		case _3g:
			return "3g";
		case _4g:
			return "4g";
		case None:
			return "none";
		default:
			return "unknown";
		}
	}
}

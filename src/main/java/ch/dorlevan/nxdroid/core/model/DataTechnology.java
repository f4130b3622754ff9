/*
 * Classifies the bearer used for data and converts between Android network type constants,
 * single-bit integer masks and display strings, and it also groups technologies into network
 * generations. Several Android types collapse into one constant, so the platform value cannot be
 * recovered from the result. None and Unknown stay distinct as masks, but isEquivalentTo treats
 * them as equal and both print as an empty string.
 */
package ch.dorlevan.nxdroid.core.model;

import android.telephony.TelephonyManager;

import ch.dorlevan.nxdroid.core.NxCore;

public enum DataTechnology {
	Gprs,
	Edge,
	UmtsR99,
	Hsdpa,
	Hsupa,
	HspaPlus,
	Wifi,
	HspaDC,
	Lte,
	None,
	Unknown,
	Idle,
	_1xRTT,
	EvDO;
	
	
	/**
	 * Each technology has its own power-of-two bit, and None has 0. Unknown has no bit and, like
	 * null, gets lowerLimit. fromMask maps lowerLimit back to Unknown, so null does not survive
	 * the round trip.
	 */
	public static int toMask(DataTechnology t) {
		if(t == null) return lowerLimit;
		
		switch(t) {
		case Gprs: return 1;
		case Edge: return 2;
		case _1xRTT: return 1024;
		case UmtsR99: return 4;
		case HspaPlus: return 32;
		case Hsdpa: return 8;
		case Hsupa: return 16;
		case HspaDC: return 128;
		case Idle: return 512;
		case EvDO: return 2048;
		case Lte: return 256;
		case Wifi: return 64;
		case None: return 0;
		}
		
		return lowerLimit;
	}
	
	// Mask returned for null or technologies without an own mask bit
	private static final int lowerLimit = 16777216;
	
	/**
	 * CDMA, the EVDO variants and EHRPD all become EvDO.
	 */
	public static DataTechnology fromAndroidDownlinkType(int t) {
		switch (t) {
		case TelephonyManager.NETWORK_TYPE_GPRS: return Gprs;
		case TelephonyManager.NETWORK_TYPE_EDGE: return Edge;
		case TelephonyManager.NETWORK_TYPE_CDMA: return EvDO;
		case TelephonyManager.NETWORK_TYPE_EVDO_0: return EvDO;
		case TelephonyManager.NETWORK_TYPE_EVDO_A: return EvDO;
		case TelephonyManager.NETWORK_TYPE_EVDO_B: return EvDO;
		case TelephonyManager.NETWORK_TYPE_1xRTT: return _1xRTT;
		
		case TelephonyManager.NETWORK_TYPE_UMTS: return UmtsR99;		
		case TelephonyManager.NETWORK_TYPE_HSDPA: return Hsdpa;
		case TelephonyManager.NETWORK_TYPE_HSUPA: return Hsdpa;
		case TelephonyManager.NETWORK_TYPE_HSPA: return Hsdpa;
		case TelephonyManager.NETWORK_TYPE_HSPAP: return HspaPlus;
		
		case TelephonyManager.NETWORK_TYPE_UNKNOWN: return Unknown;
		
		case TelephonyManager.NETWORK_TYPE_EHRPD: return EvDO;
		
		case TelephonyManager.NETWORK_TYPE_LTE: return Lte;
		case 30: return HspaPlus;
			
		// An unmapped type is logged through the NxCore instance and then returns None, which
		// differs from NETWORK_TYPE_UNKNOWN, which gives Unknown.
		default:
			NxCore.getInstance().appContext.logger.log(String.format("DataTechnology %d not implemented in DataTechnology.fromAndroidNetworkTypeDownlink mapping", Integer.valueOf(t)));
			return None;
		}
	}
	
	/**
	 * Only exact single-bit values decode. A combined mask such as 3 (Gprs plus Edge), or
	 * lowerLimit, yields Unknown, while null yields None.
	 */
	public static DataTechnology fromMask(Integer t) {
		if(t==null) return None;
		
		switch(t.intValue()) {
		case 1: return Gprs;
		case 2: return Edge;
		case 4: return UmtsR99;
		case 8: return Hsdpa;
		case 16: return Hsupa;
		case 32: return HspaPlus;
		case 64: return Wifi;
		
		case 0: return None;
		case 128: return HspaDC;
		case 256: return Lte;
		case 512: return Idle;
		case 1024: return _1xRTT;
		case 2048: return EvDO;
		}
		
		return Unknown;
	}
	
	public boolean isEquivalentTo(DataTechnology other) {
		if(this == other) return true;
		
		if((this==None || this==Unknown) && ((other==None) || (other==Unknown))) return true;
		
		return false;
	}
	
	public String toString()
	{
		switch(this) {
		case Gprs: return "gprs";
		case Edge: return "edge";
		case _1xRTT: return "1xrtt";
		case UmtsR99: return "umts-r99";
		case HspaPlus: return "hspa+";
		case Hsdpa: return "hsdpa";
		case Hsupa: return "hsupa";
		case HspaDC: return "hspa+dc";
		case Idle: return "idle";
		case EvDO: return "evdo";
		case Lte: return "lte";
		case Wifi: return "wifi";
		case None: return "";
		case Unknown: return "";
		}
		
		return "";
	}
	
	public static enum NetworkGeneration
	{
		_2g, _3g, _4g, _unknown, Wifi, None;
		
		/**
		 * Idle and EvDO count as 3G and _1xRTT as 2G, while None and null both give None.
		 */
		public static NetworkGeneration fromDataTechnology(DataTechnology t) {
			if(t == null) return None;
			
			switch(t) {
			case Gprs: return _2g;
			case Edge: return _2g;
			case _1xRTT: return _2g;
			
			case UmtsR99: return _3g;
			case HspaPlus: return _3g;
			case Hsdpa: return _3g;
			case Hsupa: return _3g;
			case HspaDC: return _3g;
			case Idle: return _3g;
			case EvDO: return _3g;
			case Lte: return _4g;
			case Wifi: return Wifi;
			case Unknown: return _unknown;
			}
			
			return None;
		}
		
		public String toString() {
			switch(this) {
			case _2g: return "2G";
			case _3g: return "3G";
			case _4g: return "4G";
			case Wifi: return "Wifi";
			case _unknown: return "Unknown";
			case None: return "none";
			}
			
			// Reached only if a constant is added without a case above.
			throw new RuntimeException();
		}
	}
}

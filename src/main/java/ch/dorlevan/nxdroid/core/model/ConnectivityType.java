/*
 * Maps the two connectivity kinds to codes 0 and 1. For any other non-null code, fromCode throws,
 * while fromCodeOrNull returns null instead.
 */
package ch.dorlevan.nxdroid.core.model;

public enum ConnectivityType {
	Mobile,
	Wifi;
	
	public static int toCode(ConnectivityType s) {
		switch(s){
		case Mobile : return 0;
		case Wifi : return 1;
		}
		
		return 99;
	}
	
	public static ConnectivityType fromCodeOrNull(Integer code) {
		switch(code) {
		case 0 : return Mobile;
		case 1 : return Wifi;
		default : return null;
		}
	}
	
	public static ConnectivityType fromCode(Integer code) {
		if (code==null) return null;
		
		switch(code.intValue()) {
		case 0: return Mobile;
		case 1: return Wifi;
		}
		
		throw new IllegalStateException("Unknown ConnectivityType parcel value " + code);
	}
}

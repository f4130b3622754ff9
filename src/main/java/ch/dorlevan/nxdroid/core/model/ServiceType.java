/*
 * Maps service types to integer codes 1 to 11 and back, with Unknown as the catch-all in both
 * directions.
 */
package ch.dorlevan.nxdroid.core.model;

public enum ServiceType {
	Ftp, Ping, Http, HttpStreams, Browsing, MOCall, MTCall, Unknown, VideoStreaming, SmsA, SmsB, Udp;
	
	/**
	 * Codes do not follow declaration order: HttpStreams is the fourth constant but has code 7, so
	 * ordinal() cannot replace them. Unknown falls to the default 99, and fromCode turns 99 or any
	 * other unmapped code back into Unknown, so Unknown round-trips.
	 */
	public static int toCode(ServiceType type) {
		switch(type) {
		case Ftp : return 1;
		case Ping : return 2;
		case Http : return 3;
		case Browsing : return 4;
		case MOCall : return 5;
		case MTCall : return 6;
		case HttpStreams: return 7;
		case VideoStreaming: return 8;
		case SmsA: return 9;
		case SmsB: return 10;
		case Udp: return 11;
		default : return 99;
		}
	}
	
	public static ServiceType fromCode(Integer code) {
		if(code==null) return null;
		
		switch(code.intValue()) {
		case 1: return Ftp;
		case 2: return Ping;
		case 3: return Http;
		case 4: return Browsing;
		case 5: return MOCall;
		case 6: return MTCall;
		case 7: return HttpStreams;
		case 8: return VideoStreaming;
		case 9: return SmsA;
		case 10: return SmsB;
		case 11: return Udp;
		default : return Unknown;
		}
	}
}

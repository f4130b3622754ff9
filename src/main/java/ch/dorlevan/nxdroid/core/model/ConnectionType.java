/*
 * Maps preferred radio connection modes to integer codes 0 to 6 and back, and gives each mode a
 * lowercase, hyphenated display string.
 */
package ch.dorlevan.nxdroid.core.model;

public enum ConnectionType {
	Automatic,
	GprsOnly,
	GprsPreferred,
	
	_3GOnly,
	_3GPreferred,
	
	LteOnly,
	LtePreferred;
	
	/**
	 * v must not be null, because switching on a null enum throws NullPointerException. The 99
	 * default is reached only by a constant that has no case.
	 */
	public static int toCode(ConnectionType v) {
		switch(v){
		case Automatic: return 0;
		case GprsOnly: return 1;
		case GprsPreferred: return 2;

		case _3GOnly: return 3;
		case _3GPreferred: return 4;
		
		case LteOnly: return 5;
		case LtePreferred: return 6;
		
		default : return 99;
		}
	}
	
	public static ConnectionType fromCode(Integer code) {
		if (code==null) return null;
		
		switch(code.intValue()) {
		case 0: return Automatic;
		case 1: return GprsOnly;
		case 2: return GprsPreferred;

		case 3: return _3GOnly;
		case 4: return _3GPreferred;
		
		case 5: return LteOnly;
		case 6: return LtePreferred;
		}
		
		// Null decodes to null, but the 99 from toCode and any other code outside 0 to 6 end up
		// here.
		throw new IllegalStateException("Unknown ConnectionType parcel value " + code);
	}

	public String toString()
	{
		switch(this) {
		case Automatic: return "automatic";
		case GprsOnly: return "gprs-only";
		case GprsPreferred: return "gprs-preferred";
		case _3GOnly: return "3g-only";
		case _3GPreferred: return "3g-preferred";
		case LteOnly: return "lte-only"; 
		case LtePreferred: return "lte-preferred";
		}
		
		return "";
	}
}

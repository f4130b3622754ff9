/*
 * Maps job outcomes to codes 0 to 3 and back. Null decodes to null, and any other code, including
 * the 99 fallback of toCode, throws IllegalStateException.
 */
package ch.dorlevan.nxdroid.core.model;

public enum JobStatus {
	Ok,
	UnknownError,
	JobDurationExceeded,
	CancelledUser;

	public static int toCode(JobStatus s) {
		switch(s) {
		case Ok: return 0;
		case UnknownError: return 1;
		case JobDurationExceeded: return 2;
		case CancelledUser: return 3;
		}
		
		return 99;
	}
	
	public static JobStatus fromCode(Integer code) {
		if(code==null) return null;

		switch(code.intValue()) {
		case 0: return Ok;
		case 1: return UnknownError;
		case 2: return JobDurationExceeded;
		case 3: return CancelledUser;
		}
		
		throw new IllegalStateException("Unknown JobStatus parcel value " + code);
	}
}

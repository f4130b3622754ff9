/*
 * Translates call access and retainability outcomes to and from integer codes, and the same code
 * can mean different outcomes depending on call direction. Each toCode has a matching fromCode
 * that uses the same per-direction table, so the two must be edited together, while toString gives
 * display text. Null encodes to 99 and 99 decodes to null. A code missing from the chosen table
 * throws IllegalStateException.
 */
package ch.dorlevan.nxdroid.core.model;

public final class CallStatuses {
	
	public static enum RetainabilityStatus {
		Ok,
		UnknownError,
		Drop,
		CancelledUser,
		NoAnswer,
		BReject,
		TaskTimeout,
		JobDurationExceeded;
		
		/**
		 * Any direction other than Moc, including null, uses the second table. There, NoAnswer and
		 * BReject have no code and fall through to 99, so on that side they decode back as null
		 * rather than as themselves.
		 */
		public static int toCode(CallDirection dir, RetainabilityStatus s) {
			if(s == null) return 99;
			
			if (dir == CallDirection.Moc) {
				switch(s) {
				case Ok: return 0;
				case UnknownError: return 1;
				case Drop: return 2;
				case CancelledUser: return 3;
				case NoAnswer: return 4;
				case BReject: return 5;
				case TaskTimeout: return 6;
				case JobDurationExceeded: return 101;
				}
			} else {
				switch(s) {
				case Ok: return 0;
				case UnknownError: return 1;
				case Drop: return 2;
				case CancelledUser: return 3;
				case TaskTimeout: return 6;
				case JobDurationExceeded: return 101;
				}
			}
			
			return 99;
		}
		
		/**
		 * Mirrors toCode for each direction. A code absent from the chosen table throws rather
		 * than returning null; for example, 4 throws when dir is not Moc.
		 */
		public static RetainabilityStatus fromCode(CallDirection dir, Integer statusCode) {
			if(statusCode==null) return null;
			
			int code = statusCode.intValue();
			
			if(dir == CallDirection.Moc) {
				switch(code) {
				case 0: return Ok;
				case 1: return UnknownError;
				case 2: return Drop;
				case 3: return CancelledUser;
				case 4: return NoAnswer;
				case 5: return BReject;
				case 6: return TaskTimeout;
				case 99: return null;
				case 101: return JobDurationExceeded;
				}
				
				throw new IllegalStateException("Unknown MOCRetainabilityStatus parcel value " + code);
			} else {
				switch(code) {
				case 0: return Ok;
				case 1: return UnknownError;
				case 2: return Drop;
				case 3: return CancelledUser;
				case 6: return TaskTimeout;
				case 99: return null;
				case 101: return JobDurationExceeded;
				}

				throw new IllegalStateException("Unknown MTCRetainabilityStatus parcel value " + code);
			}
		}
		
		/**
		 * Display text, which differs from name(). The trailing empty string is reached only if a
		 * constant is added without a case here.
		 */
		public String toString()
		{
			switch(this) {
			case Ok: return "OK";
			case UnknownError: return "Unknown error";
			case Drop: return "Drop";
			case CancelledUser: return "Cancelled by user";
			case NoAnswer: return "No answer";
			case BReject: return "B Reject";
			case TaskTimeout: return "Task timeout";
			case JobDurationExceeded: return "Job duration exceeded";
			}
			
			return "";
		}
	}
	
	public static enum AccessStatus {
		Ok, UnknownError, Fail, UserAbort, CancelAfterNoAlerting, BBusy, IncomingMissed, IncomingRejected, AccessTimeout, JobDurationExceeded, NoService;
		
		/**
		 * Codes overlap across directions: 3 is UserAbort for Moc but IncomingMissed otherwise,
		 * and UserAbort becomes 5 on the non-Moc side, which Moc decodes as BBusy. Decoding must
		 * therefore use the same direction as encoding. IncomingMissed and IncomingRejected fall
		 * through to 99 on Moc, and CancelAfterNoAlerting and BBusy do the same on the other side.
		 */
		public static int toCode(CallDirection dir, AccessStatus s) {
			if(s == null) return 99;
			
			if(dir == CallDirection.Moc) {
				switch(s) {
				case Ok: return 0;
				case UnknownError: return 1;
				case Fail: return 2;
				case UserAbort: return 3;
				case CancelAfterNoAlerting: return 4;
				case BBusy: return 5;
				case AccessTimeout: return 6;
				case NoService: return 7;
				case JobDurationExceeded: return 101;
				}
			} else {
				switch(s) {
				case Ok: return 0;
				case UnknownError: return 1;
				case Fail: return 2;
				case UserAbort: return 5;
				case AccessTimeout: return 6;
				case NoService: return 7;
				case JobDurationExceeded: return 101;
				case IncomingMissed: return 3;
				case IncomingRejected: return 4;
				}
			}
			
			return 99;
		}
		
		/**
		 * Inverse of toCode for each direction. For example, a non-Moc code 4 decodes to
		 * IncomingRejected, while the same 4 with Moc gives CancelAfterNoAlerting.
		 */
		public static AccessStatus fromCode(CallDirection dir, Integer statusCode) {
			if(statusCode==null) return null;
			
			int code = statusCode.intValue();
			
			if(dir == CallDirection.Moc) {
				switch(code) {
				case 0: return Ok;
				case 1: return UnknownError;
				case 2: return Fail;
				case 3: return UserAbort;
				case 4: return CancelAfterNoAlerting;
				case 5: return BBusy;
				case 6: return AccessTimeout;
				case 7: return NoService;
				case 99: return null;
				case 101: return JobDurationExceeded;
				}
				
				throw new IllegalStateException("Unknown MOCAccessStatus parcel value " + code);
			} else {
				switch(code) {
				case 0: return Ok;
				case 1: return UnknownError;
				case 2: return Fail;
				case 3: return IncomingMissed;
				case 4: return IncomingRejected;
				case 5: return UserAbort;
				case 6: return AccessTimeout;
				case 7: return NoService;
				case 99: return null;
				case 101: return JobDurationExceeded;
				}
				
				throw new IllegalStateException("Unknown MTCAccessStatus parcel value " + code);
			}
		}
		
		public String toString()
		{
			switch(this) {
			case Ok: return "OK";
			case UnknownError: return "Unknown error";
			case Fail: return "Fail";
			case UserAbort: return "User abort";
			case CancelAfterNoAlerting: return "Cancelled by user after no alerting";
			case BBusy: return "B Busy";
			case AccessTimeout: return "Access timeout";
			case NoService: return "No service";
			case JobDurationExceeded: return "Job duration exceeded";
			case IncomingMissed: return "Incomming missed";
			case IncomingRejected: return "Incomming rejected";
			}
			
			return "";
		}
	}
}

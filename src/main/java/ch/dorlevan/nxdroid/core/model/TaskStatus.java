/*
 * Converts task outcomes to integer codes and back, and supplies display text. Codes run 0 to 5,
 * with JobDurationExceeded set apart at 101.
 */
package ch.dorlevan.nxdroid.core.model;

public enum TaskStatus {
	Ok, UnknownError, Timeout, CancelledUser, JobDurationExceeded, Invalidate, Buffering;
	
	/**
	 * Same mapping as getCode, so toInt(x) equals x.getCode() for every constant. Both fall back
	 * to 99, which fromInteger rejects.
	 */
	public static int toInt(final TaskStatus status) {
		switch (status) {
		case Ok:
			return 0;
		case UnknownError:
			return 1;
		case Timeout:
			return 2;
		case CancelledUser:
			return 3;
		case Invalidate:
			return 4;
		case Buffering:
			return 5;
		case JobDurationExceeded:
			return 101;
		default:
			return 99;
		}
	}

	public static TaskStatus fromInteger(final Integer code) {
		if (code == null)
			return null;
		// Null decodes to null; any code outside 0 to 5 and 101, such as 6 or 99, throws
		// IllegalStateException.
		switch (code.intValue()) {
		case 0:
			return Ok;
		case 1:
			return UnknownError;
		case 2:
			return Timeout;
		case 3:
			return CancelledUser;
		case 4:
			return Invalidate;
		case 5:
			return Buffering;
		case 101:
			return JobDurationExceeded;
		default:
			throw new IllegalStateException(
					"Unknown TaskStatus parcel value " + code);
		}
	}

	public final int getCode() {
		switch (this) {
		case Ok:
			return 0;
		case UnknownError:
			return 1;
		case Timeout:
			return 2;
		case CancelledUser:
			return 3;
		case Invalidate:
			return 4;
		case Buffering:
			return 5;
		case JobDurationExceeded:
			return 101;
		default:
			return 99;
		}
	}

	@Override
	public final String toString() {
		switch (this) {
		case Ok:
			return "OK";
		case UnknownError:
			return "Error";
		case Timeout:
			return "Timeout";
		case CancelledUser:
			return "Cancelled by user";
		case Invalidate:
			return "Invalidate";
		case Buffering:
			return "Buffering";
		case JobDurationExceeded:
			return "Job duration exceded";
		default:
			return "-";
		}
	}
	
}

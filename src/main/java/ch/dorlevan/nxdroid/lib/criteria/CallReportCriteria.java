package ch.dorlevan.nxdroid.lib.criteria;

import ch.dorlevan.nxdroid.lib.Types;

/**
 * Filters for CallReport.find. A null value does not filter.
 */
public final class CallReportCriteria {
	private Boolean roaming;
	private Types.CallDirection callDirection;
	private Types.CallAccessStatus callAccessStatus;
	private Types.RetainabilityStatus retainabilityStatus;

	public Boolean isRoaming() {
		return roaming;
	}

	public void setRoaming(Boolean roaming) {
		this.roaming = roaming;
	}

	public Types.CallDirection getCallDirection() {
		return callDirection;
	}

	public void setCallDirection(Types.CallDirection callDirection) {
		this.callDirection = callDirection;
	}

	public Types.CallAccessStatus getCallAccessStatus() {
		return callAccessStatus;
	}

	public void setCallAccessStatus(Types.CallAccessStatus callAccessStatus) {
		this.callAccessStatus = callAccessStatus;
	}

	public Types.RetainabilityStatus getRetainabilityStatus() {
		return retainabilityStatus;
	}

	public void setRetainabilityStatus(Types.RetainabilityStatus retainabilityStatus) {
		this.retainabilityStatus = retainabilityStatus;
	}
}

/*
 * Job spec for a phone call test, which maps its call direction to the matching service type.
 */
package ch.dorlevan.nxdroid.core.jobs.specs;

import ch.dorlevan.nxdroid.core.model.CallDirection;
import ch.dorlevan.nxdroid.core.model.ServiceType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class CallSpec extends JobSpec {
	public CallDirection callType;
	public int maxDuration;
	public int minDuration;
	public ArrayList<String> phoneNumbers;

	@Override
	public final Set<ServiceType> getTestTypes() {
		// Holds at most one entry, and a null or any other direction gives an empty set.
		Set<ServiceType> tests = new HashSet<ServiceType>();
		if (this.callType == CallDirection.Moc) {
			tests.add(ServiceType.MOCall);
		} else if (this.callType == CallDirection.Mtc) {
			tests.add(ServiceType.MTCall);
		}
		return tests;
	}

	/**
	 * Both the loop and group lookups throw IllegalStateException for a call spec.
	 */
	@Override
	public final LoopSpec getNextLoopSpec() {
		throw new IllegalStateException("getNextLoopSpec method is not implemented");
	}

	@Override
	public final CompositeSpec getNextGroupSpec() {
		throw new IllegalStateException("getNextGroupSpec method is not implemented");
	}
}

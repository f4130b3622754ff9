/*
 * Group of child job specs whose service types are merged; it answers group lookups with itself.
 */
package ch.dorlevan.nxdroid.core.jobs.specs;

import ch.dorlevan.nxdroid.core.model.ServiceType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class CompositeSpec extends JobSpec {
	public Integer count;
	public List<JobSpec> specs;

	@Override
	public final Set<ServiceType> getTestTypes() {
		Set<ServiceType> tests = new HashSet<ServiceType>();
		// A null child list gives an empty set, and types repeated across children collapse in the
		// HashSet.
		if (this.specs != null) {
			for (JobSpec spec : this.specs) {
				tests.addAll(spec.getTestTypes());
			}
		}
		return tests;
	}

	@Override
	public final LoopSpec getNextLoopSpec() {
		throw new IllegalStateException("getNextLoopSpec method is not implemented");
	}

	@Override
	public final CompositeSpec getNextGroupSpec() {
		return this;
	}
}

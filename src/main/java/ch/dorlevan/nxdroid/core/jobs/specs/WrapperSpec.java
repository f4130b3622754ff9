/*
 * Wraps one inner spec and passes service types and loop lookup through to it, while group lookup
 * throws.
 */
package ch.dorlevan.nxdroid.core.jobs.specs;

import ch.dorlevan.nxdroid.core.model.ServiceType;

import java.util.HashSet;
import java.util.Set;

public final class WrapperSpec extends JobSpec {
	public JobSpec spec;

	@Override
	public final Set<ServiceType> getTestTypes() {
		return this.spec != null ? this.spec.getTestTypes() : new HashSet<ServiceType>();
	}

	@Override
	public final LoopSpec getNextLoopSpec() {
		// A null inner spec raises NullPointerException here, while getTestTypes returns an empty
		// set.
		return this.spec.getNextLoopSpec();
	}

	@Override
	public final CompositeSpec getNextGroupSpec() {
		throw new IllegalStateException("getNextGroupSpec method is not implemented");
	}
}

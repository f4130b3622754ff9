/*
 * Spec that passes test-type and loop-spec requests on to the wrapped inner spec.
 */
package ch.dorlevan.nxdroid.core.jobs.specs;

import ch.dorlevan.nxdroid.core.model.ServiceType;

import java.util.HashSet;
import java.util.Set;

public final class DelegatingSpec extends JobSpec {
	public JobSpec inner;

	@Override
	public Set<ServiceType> getTestTypes() {
		// A null inner gives an empty set here, but getNextLoopSpec has no such guard and needs
		// inner to be set.
		return (inner != null) ? inner.getTestTypes() : new HashSet<ServiceType>();
	}

	@Override
	public LoopSpec getNextLoopSpec() {
		return inner.getNextLoopSpec();
	}

	@Override
	public CompositeSpec getNextGroupSpec() {
		throw new IllegalStateException("getNextGroupSpec method is not implemented");
	}
}

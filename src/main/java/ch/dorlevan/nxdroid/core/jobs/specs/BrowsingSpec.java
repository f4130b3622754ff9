/*
 * Spec whose getTestTypes reports ServiceType.Browsing as its single test type, next to a public
 * label field.
 */
package ch.dorlevan.nxdroid.core.jobs.specs;

import ch.dorlevan.nxdroid.core.model.ServiceType;

import java.util.HashSet;
import java.util.Set;

public final class BrowsingSpec extends JobSpec {
	public String label;

	@Override
	public Set<ServiceType> getTestTypes() {
		// Each call builds a new HashSet, so a caller that adds to or clears the result does not
		// change the set any other caller gets.
		Set<ServiceType> set = new HashSet<ServiceType>();
		set.add(ServiceType.Browsing);
		return set;
	}

	@Override
	public LoopSpec getNextLoopSpec() {
		throw new IllegalStateException("getNextLoopSpec method is not implemented");
	}

	@Override
	public CompositeSpec getNextGroupSpec() {
		throw new IllegalStateException("getNextGroupSpec method is not implemented");
	}
}

/*
 * Spec carrying a label and an index, whose getTestTypes reports ServiceType.VideoStreaming as its
 * single test type.
 */
package ch.dorlevan.nxdroid.core.jobs.specs;

import ch.dorlevan.nxdroid.core.model.ServiceType;

import java.util.HashSet;
import java.util.Set;

public final class VideoStreamingSpec extends JobSpec {
	public String label;
	public int index;

	@Override
	public Set<ServiceType> getTestTypes() {
		// Built anew on each call, so changes a caller makes to the returned set stay with that
		// caller.
		Set<ServiceType> set = new HashSet<ServiceType>();
		set.add(ServiceType.VideoStreaming);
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

/*
 * Gives a CompositeSpec a name; service types and group lookup both come from that group.
 */
package ch.dorlevan.nxdroid.core.jobs.specs;

import ch.dorlevan.nxdroid.core.model.ServiceType;

import java.util.HashSet;
import java.util.Set;

public final class NamedSpec extends JobSpec {
	public String name;
	public CompositeSpec group;

	@Override
	public final Set<ServiceType> getTestTypes() {
		return this.group != null ? this.group.getTestTypes() : new HashSet<ServiceType>();
	}

	@Override
	public final LoopSpec getNextLoopSpec() {
		throw new IllegalStateException("getNextLoopSpec method is not implemented");
	}

	@Override
	public final CompositeSpec getNextGroupSpec() {
		// May be null if no group is set, whereas getTestTypes falls back to an empty set.
		return this.group;
	}
}

/*
 * Wraps one spec, which SpecParser sets to a LoopSpec around an SmsTask2 and then places inside a
 * single-repetition LoopSpec; type and loop lookups pass to it, and group lookup throws.
 */
package ch.dorlevan.nxdroid.core.jobs.specs;

import ch.dorlevan.nxdroid.core.model.ServiceType;

import java.util.HashSet;
import java.util.Set;

public final class SmsRepeatSpec extends JobSpec
{
    public JobSpec wrappedSpec;
    
	@Override
	public final Set<ServiceType> getTestTypes()
	{
		final Set<ServiceType> types = (wrappedSpec != null) ? wrappedSpec.getTestTypes() : new HashSet<>();
		return types;
	}

	@Override
	public final LoopSpec getNextLoopSpec()
	{
		return wrappedSpec.getNextLoopSpec();
	}


	@Override
	public CompositeSpec getNextGroupSpec() 
	{
		throw new IllegalStateException("getNextGroupSpec method is not implemented");
	}
}

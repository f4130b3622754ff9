/*
 * Loop node that holds a repetition count, a delay and one child spec; it answers loop lookups
 * with itself and forwards type and group lookups to the child, giving an empty type set when
 * there is no child.
 */
package ch.dorlevan.nxdroid.core.jobs.specs;

import ch.dorlevan.nxdroid.core.model.ServiceType;

import java.util.HashSet;
import java.util.Set;

public final class LoopSpec extends JobSpec
{
    public  Integer repetitions;
	public  Integer timeBetweenRepetitions;
	public JobSpec task;
	
	@Override
	public final Set<ServiceType> getTestTypes()
	{
		final Set<ServiceType> types = (task != null) ? task.getTestTypes() : new HashSet<>();
		return types;
	}

	@Override
	public final LoopSpec getNextLoopSpec()
	{
		return this;
	}

	@Override
	public final CompositeSpec getNextGroupSpec()
	{
		return task.getNextGroupSpec();
	}
}

/*
 * Root of a parsed test. It holds the id, name, trigger and session settings from the test's own
 * fields, plus the LoopSpec whose repetitions come from testCycles; type and loop lookups go
 * through that loop.
 */
package ch.dorlevan.nxdroid.core.jobs.specs;

import ch.dorlevan.nxdroid.core.model.License2;
import ch.dorlevan.nxdroid.core.model.ServiceType;

import java.util.HashSet;
import java.util.Set;

public final class TestSpec extends JobSpec
{ 
    public int testId;
    public String testName;
    Integer loggingProfileId;
    public String triggerConditions;
    public License2 technology;
	public LoopSpec loopSpec;
	public boolean startPassiveSession;

	@Override
	public final Set<ServiceType> getTestTypes()
	{
		final Set<ServiceType> types = (loopSpec != null) ? loopSpec.getTestTypes() : new HashSet<>();
		return types;
	}

	@Override
	public final LoopSpec getNextLoopSpec()
	{
		return loopSpec;
	}
	
	@Override
	public final CompositeSpec getNextGroupSpec()
	{
		// Skips the loop and asks its task, which SpecParser makes a NamedSpec holding the
		// CompositeSpec of active tasks.
		return loopSpec.task.getNextGroupSpec();
	}
}

/*
 * Leaf spec holding the hostName, packetSize and httpGetUrl values that SpecParser reads from a
 * pingTask field; it always reports exactly the Ping service type in a new set, and both tree
 * lookups throw IllegalStateException.
 */
package ch.dorlevan.nxdroid.core.jobs.specs;

import ch.dorlevan.nxdroid.core.model.ServiceType;

import java.util.HashSet;
import java.util.Set;

public final class PingTask2 extends JobSpec
{

	public String hostName;
    public Integer packetSize;
    public String httpGetUrl;
    
    @Override
	public final Set<ServiceType> getTestTypes()
	{
		final Set<ServiceType> types = new HashSet<>();
		types.add(ServiceType.Ping);
		return types;
	}

	@Override
	public LoopSpec getNextLoopSpec()
	{
		throw new IllegalStateException("getNextLoopSpec method is not implemented");
	}

	@Override
	public CompositeSpec getNextGroupSpec() 
	{
		throw new IllegalStateException("getNextGroupSpec method is not implemented");
	}
}

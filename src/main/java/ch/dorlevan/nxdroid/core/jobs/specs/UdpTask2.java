/*
 * Leaf spec for a UDP task whose hostName, port and packet settings SpecParser fills from child
 * value fields, leaving missing or non-numeric numbers null. It always reports exactly the Udp
 * service type in a new set, and both tree lookups throw IllegalStateException.
 */
package ch.dorlevan.nxdroid.core.jobs.specs;

import ch.dorlevan.nxdroid.core.model.ServiceType;

import java.util.HashSet;
import java.util.Set;

public final class UdpTask2 extends JobSpec
{

    public String hostName;
    public Integer port;
    public Integer numberPackets;
    public Integer packetSize;
    public Integer packetTimeout;
    public Integer packetInterval;
    
    @Override
	public final Set<ServiceType> getTestTypes()
	{
		final Set<ServiceType> types = new HashSet<>();
		types.add(ServiceType.Udp);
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

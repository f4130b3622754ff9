/*
 * Leaf spec holding the phoneNumberMt, text and phoneNumberSmsc values that SpecParser reads from
 * an smsTask field; it always reports exactly the SmsA service type in a new set, and both tree
 * lookups throw IllegalStateException.
 */
package ch.dorlevan.nxdroid.core.jobs.specs;

import ch.dorlevan.nxdroid.core.model.ServiceType;

import java.util.HashSet;
import java.util.Set;

public final class SmsTask2 extends JobSpec
{

    public String phoneNumberMt;
    public String text;
    public String phoneNumberSmsc;

    @Override
	public final Set<ServiceType> getTestTypes()
	{
		final Set<ServiceType> types = new HashSet<>();
		types.add(ServiceType.SmsA);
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

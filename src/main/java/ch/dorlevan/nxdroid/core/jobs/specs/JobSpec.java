/*
 * Base type of the job specification tree; its package-private order field is what SpecParser
 * sorts sibling tasks by.
 */
package ch.dorlevan.nxdroid.core.jobs.specs;

import ch.dorlevan.nxdroid.core.model.ServiceType;

import java.util.Set;

public abstract class JobSpec 
{
	public  Integer timeout;

	public  Integer resourceId;
	Integer order;
	
	public  abstract Set<ServiceType> getTestTypes();
	public  abstract LoopSpec getNextLoopSpec();
	public  abstract CompositeSpec getNextGroupSpec();
}

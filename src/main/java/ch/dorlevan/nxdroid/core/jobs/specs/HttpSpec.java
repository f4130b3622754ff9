/*
 * Settings for an HTTP test against one or more hosts; the streaming flag picks the reported
 * service type, and the loop and group lookups throw.
 */
package ch.dorlevan.nxdroid.core.jobs.specs;

import ch.dorlevan.nxdroid.core.model.NetDirection;
import ch.dorlevan.nxdroid.core.model.ServiceType;

import java.util.HashSet;
import java.util.Set;

public final class HttpSpec extends JobSpec {
	public String hostsAlias;
	public NetDirection transport;
	public String[] hosts;
	public boolean streaming;
	/**
	 * These boxed fields can be null, unlike the primitive streaming flag.
	 */
	public Integer transferTimeSeconds;
	public Integer sustainedWindow;
	public Long fileSize;
	public Integer minimumConnections;

	@Override
	public final Set<ServiceType> getTestTypes() {
		Set<ServiceType> tests = new HashSet<ServiceType>();
		// Gives exactly one type: HttpStreams when streaming is true, otherwise Http, so a default
		// false flag gives Http.
		if (this.streaming) {
			tests.add(ServiceType.HttpStreams);
		} else {
			tests.add(ServiceType.Http);
		}
		return tests;
	}

	@Override
	public final LoopSpec getNextLoopSpec() {
		throw new IllegalStateException("getNextLoopSpec method is not implemented");
	}

	@Override
	public final CompositeSpec getNextGroupSpec() {
		throw new IllegalStateException("getNextGroupSpec method is not implemented");
	}
}

/*
 * Settings for an FTP transfer test, covering direction, passive mode, host, credentials, and
 * local and remote paths; its only service type is Ftp, and the loop and group lookups throw.
 */
package ch.dorlevan.nxdroid.core.jobs.specs;

import ch.dorlevan.nxdroid.core.model.NetDirection;
import ch.dorlevan.nxdroid.core.model.ServiceType;

import java.util.HashSet;
import java.util.Set;

public final class FtpSpec extends JobSpec {
	public NetDirection transport;
	public long timeout2;
	public boolean passive;
	public String host;
	public String username;
	public String password;
	public String path;
	public String remotePath;

	@Override
	public final Set<ServiceType> getTestTypes() {
		// Builds a new set on every call, so results from different calls never share state.
		Set<ServiceType> tests = new HashSet<ServiceType>();
		tests.add(ServiceType.Ftp);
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

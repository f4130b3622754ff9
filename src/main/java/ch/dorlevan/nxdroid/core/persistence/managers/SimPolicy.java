package ch.dorlevan.nxdroid.core.persistence.managers;

import ch.dorlevan.nxdroid.core.NxConfig;

/**
 * Whether the install depends on a SIM: only the user id method 3 (hash of the IMSI, see
 * ClientRegistry.resolveUserId) needs one to know its client.
 */
public final class SimPolicy {

	private SimPolicy() {
	}

	public static boolean requiresSim() {
		return NxConfig.UserIdMethod == 3;
	}
}

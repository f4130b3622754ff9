/*
 * Global static switch, cleared whenever a JobExecutorAgent is constructed.
 */
package ch.dorlevan.nxdroid.core.jobs;

public final class JobFlags {

	public static boolean enabled = false;
}

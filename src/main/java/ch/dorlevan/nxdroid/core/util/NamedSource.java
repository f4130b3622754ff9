package ch.dorlevan.nxdroid.core.util;

/**
 * Source of the device identity that the core uses to find or create its client: the device id
 * and the subscriber id (IMSI). Each returns null while it is not available.
 */
public interface NamedSource {
	String getDeviceId();

	String getImsi();
}

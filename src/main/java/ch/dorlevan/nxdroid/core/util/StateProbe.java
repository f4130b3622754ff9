package ch.dorlevan.nxdroid.core.util;

/**
 * Tells whether something the app depends on is available on this device.
 */
public interface StateProbe {
	boolean isSupported();
}

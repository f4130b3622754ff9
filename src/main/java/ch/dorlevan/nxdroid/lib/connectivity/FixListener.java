package ch.dorlevan.nxdroid.lib.connectivity;

/**
 * Hears the result of a fix of a connectivity issue.
 */
public interface FixListener {
	void onFixApplied(boolean applied);
}

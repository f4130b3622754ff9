package ch.dorlevan.nxdroid.lib.events.listener;

import ch.dorlevan.nxdroid.lib.NxDroid;

/**
 * Hears the result of NxDroid.initialize.
 */
public interface InitializationListener {
	void onSuccessfulInitialization(NxDroid nxDroid);

	void onFailedInitialization();
}

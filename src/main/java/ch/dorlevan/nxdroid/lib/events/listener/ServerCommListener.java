package ch.dorlevan.nxdroid.lib.events.listener;

import ch.dorlevan.nxdroid.lib.events.Listener;

/**
 * Hears the exchanges with the server: configuration refresh, packet upload and job list changes.
 * Its methods do nothing; a listener overrides those it needs.
 */
public abstract class ServerCommListener implements Listener {
	public void onRefreshingConfigurationStart() {
	}

	public void onRefreshingConfigurationEnd() {
	}

	public void onPacketUploadStart() {
	}

	public void onPacketUploadEnd() {
	}

	public void onJobListChange() {
	}
}

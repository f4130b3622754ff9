package ch.dorlevan.nxdroid.lib.events.listener;

import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.events.Listener;
import ch.dorlevan.nxdroid.lib.reports.ConnectivityTaskReport;

/**
 * Hears the steps of a connectivity test.
 * Its methods do nothing; a listener overrides those it needs.
 */
public abstract class ConnectivityTestListener implements Listener {
	public void onStart(Types.ConnectivityType type) {
	}

	public void onEnd() {
	}

	public void onTaskStart(Types.ConnectivityTaskType type) {
	}

	public void onTaskEnd(ConnectivityTaskReport report) {
	}

	public void onNetworkConditionStatusChanged(Types.ConnectivityType type) {
	}
}

package ch.dorlevan.nxdroid.lib.events.listener;

import ch.dorlevan.nxdroid.lib.events.Listener;

/**
 * Hears the start and end of a heat map load.
 * Its methods do nothing; a listener overrides those it needs.
 */
public abstract class HeatMapListener implements Listener {
	public void onLoadStart() {
	}

	public void onLoadEnd() {
	}
}

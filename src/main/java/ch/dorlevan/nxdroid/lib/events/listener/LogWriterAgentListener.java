package ch.dorlevan.nxdroid.lib.events.listener;

import ch.dorlevan.nxdroid.lib.events.Listener;

/**
 * Hears the start and end of building the diagnostic log files.
 * Its methods do nothing; a listener overrides those it needs.
 */
public abstract class LogWriterAgentListener implements Listener {
	public void onLogWritingAgentStarted() {
	}

	public void onLogWritingAgentEnded() {
	}
}

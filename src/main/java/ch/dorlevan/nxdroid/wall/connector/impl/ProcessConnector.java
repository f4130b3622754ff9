/*
 * Emits a ForegroundProcessChanged card event each time the core's process subscriber reports a
 * new foreground process, for as long as the connector is started.
 */
package ch.dorlevan.nxdroid.wall.connector.impl;

import android.os.Bundle;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.subscribers.ProcessSubscriber;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.EventType;

public final class ProcessConnector extends AbstractConnector implements ProcessSubscriber.Listener {

	private NxCore core;

	public ProcessConnector(EventSink sink, NxCore core) {
		super(sink);
		this.core = core;
	}

	public void onForegroundProcessChanged(String fgProcessName) {
		Bundle params = new Bundle();
		// The process name goes under PACKAGE_NAME, the key the package event cards also use,
		// rather than a process-specific key.
		params.putString("PACKAGE_NAME", fgProcessName);
		dispatch(new CardEvent(EventType.ForegroundProcessChanged, params));
	}

	public void start() {
		core.subscribers.processSubscriber.addListener(this);
	}

	public void stop() {
		core.subscribers.processSubscriber.removeListener(this);
	}

}

/*
 * Reports the end of each connectivity test to the card sink. Between start and stop it is
 * registered with the core's connectivity test subscriber. Only onTestEnded dispatches, sending
 * ConnectivityTestEnded; the start, network status and task callbacks are left empty.
 */
package ch.dorlevan.nxdroid.wall.connector.impl;

import android.os.Bundle;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.connectivity.ConnectivityError;
import ch.dorlevan.nxdroid.core.connectivity.ConnectivityWarning;
import ch.dorlevan.nxdroid.core.model.ConnectivityType;
import ch.dorlevan.nxdroid.core.subscribers.ConnectivityTestSubscriber;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.EventType;

import java.util.List;

public final class ConnectivityTestConnector extends AbstractConnector implements ConnectivityTestSubscriber.Listener {

	private final NxCore core;

	public ConnectivityTestConnector(final EventSink sink, NxCore core) {
		super(sink);
		this.core = core;
	}

	public void onTestEnded() {
		// The event carries a null bundle, so whoever reads it must not expect parameters.
		dispatch(new CardEvent(EventType.ConnectivityTestEnded, null));
	}

	public void onTestStarted(ConnectivityType connType) {
	}

	public void start() {
		core.subscribers.connectivityTestSubscriber.addListener(this);
	}

	public void stop() {
		core.subscribers.connectivityTestSubscriber.removeListener(this);
	}

	public void onNetworkStatusChanged(ConnectivityType connType) {
	}

	public void onTaskStarted(int connTaskTypeId) {
	}

	public void onTaskEnded(int connTaskTypeId, List<ConnectivityWarning> warnings,
			List<ConnectivityError> errors, Bundle args) {
	}

}

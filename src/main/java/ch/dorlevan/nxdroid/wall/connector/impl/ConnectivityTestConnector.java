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

	public void onTestFinished(int failureCount, List<ConnectivityWarning> warnings,
			List<ConnectivityError> errors, Bundle connectivitySummary) {
		dispatch(new CardEvent(EventType.ConnectivityTestEnded, null));
	}

	public void onTestStarted() {
	}

	public void start() {
		core.subscribers.connectivityTestSubscriber.addListener(this);
	}

	public void stop() {
		core.subscribers.connectivityTestSubscriber.removeListener(this);
	}

	public void onTypeTestStarted(ConnectivityType connType) {
	}

	public void onFailureCountChanged(int failureCount) {
	}

	public void onTypeTestFinished(ConnectivityType connType) {
	}

}

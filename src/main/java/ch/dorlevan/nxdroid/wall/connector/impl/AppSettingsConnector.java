/*
 * Forwards data plan settings to the card sink. While started, it listens to the core's app
 * settings subscriber, and each value change becomes one DataPlanConfigured event.
 */
package ch.dorlevan.nxdroid.wall.connector.impl;

import android.os.Bundle;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.subscribers.AppSettingsSubscriber;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.EventType;

public final class AppSettingsConnector extends AbstractConnector implements AppSettingsSubscriber.Listener {

	private final NxCore core;

	public AppSettingsConnector(final EventSink sink, NxCore core) {
		super(sink);
		this.core = core;
	}

	/**
	 * Packs the monthly traffic and starting day under fixed keys; the other two settings
	 * callbacks send nothing.
	 */
	public void onValueChanged(long monthlyTraffic, int dayOfMonth) {
		Bundle params = new Bundle();
		params.putLong("MONTHLY_TRAFFIC", monthlyTraffic);
		params.putInt("STARTING_DAY", dayOfMonth);
		dispatch(new CardEvent(EventType.DataPlanConfigured, params));
	}

	public void onSettingsChanged() {
	}

	public void onSettingsReset() {
	}

	public void start() {
		core.subscribers.appSettingsSubscriber.addListener(this);
	}

	public void stop() {
		core.subscribers.appSettingsSubscriber.removeListener(this);
	}

}

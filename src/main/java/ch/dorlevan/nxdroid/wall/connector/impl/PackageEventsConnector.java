/*
 * Turns package install, removal and update notifications from the core's package events
 * subscriber into PackageInstalled, PackageRemoved and PackageUpdated card events. Each callback
 * builds a bundle holding only the package name under PACKAGE_NAME, so the three events differ
 * only in their type. Listening lasts from start until stop.
 */
package ch.dorlevan.nxdroid.wall.connector.impl;

import android.os.Bundle;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.subscribers.PackageEventsSubscriber;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.EventType;

public final class PackageEventsConnector extends AbstractConnector implements PackageEventsSubscriber.Listener {

	private NxCore core;

	public PackageEventsConnector(EventSink sink, NxCore core) {
		super(sink);
		this.core = core;
	}

	public final void onPackageAdded(String packageName) {
		// A new bundle is made on every call, so no two dispatched events share one.
		Bundle params = new Bundle();
		params.putString("PACKAGE_NAME", packageName);
		dispatch(new CardEvent(EventType.PackageInstalled, params));
	}

	public final void onPackageRemoved(String packageName) {
		Bundle params = new Bundle();
		params.putString("PACKAGE_NAME", packageName);
		dispatch(new CardEvent(EventType.PackageRemoved, params));
	}

	public final void onPackageUpdated(String packageName) {
		Bundle params = new Bundle();
		params.putString("PACKAGE_NAME", packageName);
		dispatch(new CardEvent(EventType.PackageUpdated, params));
	}

	public void start() {
		core.subscribers.packageEventsSubscriber.addListener(this);
	}

	public void stop() {
		core.subscribers.packageEventsSubscriber.removeListener(this);
	}

}

package ch.dorlevan.nxdroid.core.util;

import android.app.AppOpsManager;

import ch.dorlevan.nxdroid.core.NxCore;

/**
 * Listener for app-op changes (the usage-stats op is watched by the service). A change for this
 * package is published to the usage-stats subscriber, whose listeners re-check the permissions.
 */
public final class AppOpsWatcher {
	public NxCore core;
	public AppOpsManager.OnOpChangedListener listener;

	public AppOpsWatcher() {
		this.core = NxCore.getInstance();
		this.listener = new AppOpsManager.OnOpChangedListener() {
			@Override
			public void onOpChanged(String op, String packageName) {
				core.subscribers.usageStatsSubscriber.publish(packageName);
			}
		};
	}
}

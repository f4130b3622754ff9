/*
 * Writes one set of session records on each session update, while the start and tick hooks
 * inherited from PassiveSessionManager do nothing. Each update stores activity, IP, location,
 * location summary, operator, radio and system data, in that order.
 */
package ch.dorlevan.nxdroid.core.logging;

import ch.dorlevan.nxdroid.core.export.PassiveSessionManager;

public class ActiveRecorder extends PassiveSessionManager {

	@Override
	protected void onSessionStart() {}

	@Override
	protected void onSessionTick(long secsElapsed) {}

	@Override
	protected void onSessionUpdate(long secsElapsed, long secsWithIpService, long secsWithMonitoringOn, boolean hadCustomUserActivity) {

		// Holding the daos monitor keeps all seven writes together, so other code that
		// synchronizes on daos cannot run in the middle of one update.
		synchronized (daos) {
			logActivity(daos.store.activity, secsElapsed, hadCustomUserActivity);
			recordIp(daos.store.ip, secsElapsed, secsWithIpService, secsWithMonitoringOn);
			recordLocation(daos.store.location, secsElapsed);
			recordLocationSummary(daos.store.locationSummary, secsWithIpService);
			recordOperator(daos.store.operator, secsElapsed);
			recordRadio(daos.store.radio, secsElapsed, secsWithIpService, secsWithMonitoringOn);
			recordSystemDelta(daos.store.system, secsElapsed, secsWithIpService, secsWithMonitoringOn);
		}
	}
}

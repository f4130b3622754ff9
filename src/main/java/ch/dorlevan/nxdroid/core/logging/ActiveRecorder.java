package ch.dorlevan.nxdroid.core.logging;

import ch.dorlevan.nxdroid.core.export.PassiveSessionManager;

/**
 * Passive session manager that records one set of logs per update. It is not final so
 * LiveSessionRecorder can extend it.
 */
public class ActiveRecorder extends PassiveSessionManager {

	@Override
	protected void onSessionStart() {}

	@Override
	protected void onSessionTick(long secsElapsed) {}

	@Override
	protected void onSessionUpdate(long secsElapsed, long secsWithIpService, long secsWithMonitoringOn, boolean hadCustomUserActivity) {

		// All writes of one update run while holding the daos lock, so other code locking daos
		// cannot interleave with them.
		synchronized (daos) {
			logActivityState(daos.logs.activities, secsElapsed, hadCustomUserActivity);
			recordIpRadio(daos.logs.events, secsElapsed, secsWithIpService, secsWithMonitoringOn);
			recordFlags(daos.logs.flags, secsElapsed);
			recordRadioFlush(daos.logs.radio, secsWithIpService);
			recordMetric(daos.logs.metrics, secsElapsed);
			recordSystem(daos.logs.systems, secsElapsed, secsWithIpService, secsWithMonitoringOn);
			recordSessionData(daos.logs.sessionData, secsElapsed, secsWithIpService, secsWithMonitoringOn);
		}
	}
}

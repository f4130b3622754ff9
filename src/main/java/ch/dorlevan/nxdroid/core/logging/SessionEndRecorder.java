package ch.dorlevan.nxdroid.core.logging;

import ch.dorlevan.nxdroid.core.export.SmsLogAgent;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;

/**
 * SMS log agent that records per-update metrics only. Opening and closing a session need no work.
 */
public final class SessionEndRecorder extends SmsLogAgent {

	@Override
	protected final void onSessionOpened(Session session) {		
	}

	@Override
	protected final void onSessionClosed(Session session, long secsElapsed) {
	}

	@Override
	protected final void updateMetrics(long secsElapsed, long secsWithActiveData) {
		logActivity(logs.activities, secsElapsed);

		recordMetric(logs.metrics, secsElapsed);
		recordCounts(logs.sessionData, secsElapsed, secsWithActiveData);
		recordSystem(logs.systems, secsElapsed, secsWithActiveData);

		recordSessionEvents(logs.events, secsElapsed, secsWithActiveData);
		recordFlags(logs.flags, secsElapsed);
		recordRadioFlush(logs.radio, secsWithActiveData);

		// The nxRay entry is logged after the per-second records of this update.
		logNxRay(logs.nxRay);
	}
}

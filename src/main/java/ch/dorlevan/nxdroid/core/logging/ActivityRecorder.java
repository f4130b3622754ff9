package ch.dorlevan.nxdroid.core.logging;

import ch.dorlevan.nxdroid.core.export.FeedbackAgent;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogActivity;
import ch.dorlevan.persistence.Repository;

/**
 * Feedback agent that writes one activity row per session update, then the other per-update
 * records for the same elapsed second. Start and tick need no work here.
 */
public final class ActivityRecorder extends FeedbackAgent {

	@Override
	protected final void onSessionStart() {
	}

	@Override
	protected final void onSessionTick(long secsElapsed) {
	}

	@Override
	protected final void onSessionUpdate(long secsElapsed,
			long secsWithIpService, long secsWithMonitoringOn,
			boolean hadCustomUserActivity) {
		
		Repository<LogActivity> repo = daos.logs.activities;
		LogActivity li = repo.createEntity();
		li.setSecsElapsed((int) secsElapsed);
		li.setSessionId(session.getSessionId());
		li.setActivityIpUp((true));
		li.setActivityIpDown((true));
		li.setActivityRadioUp((true));
		li.setActivityRadioDown((true));
		li.setUserActivity((true));
		repo.insert(li);
		// The activity row is inserted and flushed before any of the records below are written.
		repo.flush(li);

		// These records use the same secsElapsed as the activity row, so they line up on one
		// second.
		recordIpRadio(daos.logs.events, secsElapsed, secsWithIpService, secsWithMonitoringOn);
		recordFlags(daos.logs.flags, secsElapsed);
		recordRadioFlush(daos.logs.radio, secsWithIpService);
		recordMetric(daos.logs.metrics, secsElapsed);
		recordSystem(daos.logs.systems, secsElapsed, secsWithIpService, secsWithMonitoringOn);
		recordSessionData(daos.logs.sessionData, secsElapsed, secsWithIpService, secsWithMonitoringOn);
	}
}

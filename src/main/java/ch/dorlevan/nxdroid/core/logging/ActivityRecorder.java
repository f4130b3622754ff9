/*
 * Stores one activity row built here, then the IP, location, location summary, operator, radio and
 * system records, on each session update. The start and tick hooks are empty.
 */
package ch.dorlevan.nxdroid.core.logging;

import ch.dorlevan.nxdroid.core.export.FeedbackAgent;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogActivity;
import ch.dorlevan.persistence.Repository;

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
		
		// The activity row is filled in directly rather than through logActivity: every activity
		// flag and the user-activity flag are set to true, and hadCustomUserActivity is not read.
		Repository<LogActivity> repo = daos.store.activity;
		LogActivity li = repo.createEntity();
		// The cast to int keeps only the low 32 bits, so a value of 2147483648 seconds would be
		// stored as -2147483648.
		li.setSecsElapsed((int) secsElapsed);
		li.setSessionId(session.getSessionId());
		li.setActivityIpUp((true));
		li.setActivityIpDown((true));
		li.setActivityRadioUp((true));
		li.setActivityRadioDown((true));
		li.setUserActivity((true));
		// The row is flushed right after it is cached, so it leaves the queue before the remaining
		// recorders run.
		repo.cache(li);
		repo.flush();

		recordIp(daos.store.ip, secsElapsed, secsWithIpService, secsWithMonitoringOn);
		recordLocation(daos.store.location, secsElapsed);
		recordLocationSummary(daos.store.locationSummary, secsWithIpService);
		recordOperator(daos.store.operator, secsElapsed);
		recordRadio(daos.store.radio, secsElapsed, secsWithIpService, secsWithMonitoringOn);
		recordSystemDelta(daos.store.system, secsElapsed, secsWithIpService, secsWithMonitoringOn);
	}
}

/*
 * Writes basic session records for an SmsLogAgent, whose open and close hooks do nothing here.
 * Each metrics update stores activity, operator, system, basic radio, IP, location and location
 * summary records, then an NxRay entry.
 */
package ch.dorlevan.nxdroid.core.logging;

import ch.dorlevan.nxdroid.core.export.SmsLogAgent;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;

public final class SessionEndRecorder extends SmsLogAgent {

	@Override
	protected final void onSessionOpened(Session session) {		
	}

	@Override
	protected final void onSessionClosed(Session session, long secsElapsed) {
	}

	@Override
	protected final void updateMetrics(long secsElapsed, long secsWithActiveData) {
		logActivity(daos.activity, secsElapsed);

		recordOperator(daos.operator, secsElapsed);
		recordSystem(daos.system, secsElapsed, secsWithActiveData);
		recordRadioBasic(daos.radio, secsElapsed, secsWithActiveData);

		recordIpTraffic(daos.ip, secsElapsed, secsWithActiveData);
		recordLocation(daos.location, secsElapsed);
		// The location summary is passed secsWithActiveData, while the location record gets
		// secsElapsed.
		recordLocationSummary(daos.locationSummary, secsWithActiveData);

		logNxRay(daos.nxRay);
	}
}

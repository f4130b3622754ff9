/*
 * Writes basic session records into the database tables for a JobLogAgent, whose open and close
 * hooks do nothing here. Each metrics update stores activity, operator, system, basic radio, IP,
 * location and location summary rows.
 */
package ch.dorlevan.nxdroid.core.logging;

import ch.dorlevan.nxdroid.core.export.JobLogAgent;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;

public final class SessionRecorder extends JobLogAgent {

	@Override
	protected final void onSessionOpened(Session session) {
	}

	@Override
	protected final void onSessionClosed(Session session, long secsElapsed) {
	}

	@Override
	protected final void updateMetrics(long secsElapsed, long secsWithActiveData) {
		logActivity(database.activityTable, secsElapsed);
		recordOperator(database.operatorTable, secsElapsed);
		recordSystem(database.systemTable, secsElapsed, secsWithActiveData);
		recordRadioBasic(database.radioTable, secsElapsed, secsWithActiveData);
		recordIpTraffic(database.ipTable, secsElapsed, secsWithActiveData);
		recordLocation(database.locationTable, secsElapsed);
		// The location summary receives secsWithActiveData rather than secsElapsed, unlike the
		// location row above it.
		recordLocationSummary(database.locationSummaryTable, secsWithActiveData);
	}
}

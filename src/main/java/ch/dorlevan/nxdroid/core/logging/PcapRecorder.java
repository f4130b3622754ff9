/*
 * Runs IP and layer-3 packet capture across a session's life for a JobLogAgent, using the tables
 * in database. When a session opens, each dump starts at second 0 if the installation's Config
 * enables it. Each metrics update writes the activity, detailed operator, system, radio, IP,
 * location, TCP and layer-3 records and marks the current second in both dumps. On close, both
 * dumps stop one second past the last.
 */
package ch.dorlevan.nxdroid.core.logging;

import ch.dorlevan.nxdroid.core.export.JobLogAgent;
import ch.dorlevan.nxdroid.core.persistence.entities.Config;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;
import ch.dorlevan.nxdroid.core.util.SessionFiles;

public final class PcapRecorder extends JobLogAgent {

	@Override
	protected final void onSessionOpened(Session session) {
		// The Config for the session's installation decides each dump separately, so IP capture
		// can run without layer-3 capture and the other way round.
		Config config = core.persistence.configCache.getConfig(session.getInstallId());
		if (config.getActiveIpPcap()) {
			core.services.pcapDumper.startDump(SessionFiles.ipDumpFileName(session), database.ipPcapTable, session.getSessionId(), 0);
		}
		if (config.getActiveLayer3Pcap()) {
			core.services.pcapDumperSecondary.startDump(SessionFiles.l3DumpFileName(session), database.l3PcapTable, session.getSessionId(), 0);
		}
	}

	@Override
	protected final void onSessionClosed(Session session, long secsElapsed) {
		// Both stops are sent without a config check. Closing at second 45 stops both dumps at 46.
		core.services.pcapDumper.stopDump(SessionFiles.ipDumpFileName(session), secsElapsed + 1);
		core.services.pcapDumperSecondary.stopDump(SessionFiles.l3DumpFileName(session), secsElapsed + 1);
	}

	@Override
	protected final void updateMetrics(long secsElapsed, long secsWithActiveData) {
		logActivityPlus(database.activityPlusTable, secsElapsed);
		recordOperatorDetailed(database.operatorTable, secsElapsed);
		recordSystem(database.systemTable, secsElapsed, secsWithActiveData);
		recordRadioFull(database.radioTable, secsElapsed, secsWithActiveData);
		// Extended radio rows are written only while stableBucket is active.
		if (core.bufferStore.stableBucket.active) {
			recordRadioExtended(database.radioExtendedTable, secsElapsed, secsWithActiveData);
		}
		recordIpTraffic(database.ipTable, secsElapsed, secsWithActiveData);
		recordLocation(database.locationTable, secsElapsed);
		recordLocationSummary(database.locationSummaryTable, secsWithActiveData);

		// The IP offset is recorded on every update whatever the config said at open, and the
		// layer-3 offset follows recordL3Info.
		core.services.pcapDumper.recordOffset(SessionFiles.ipDumpFileName(session), secsElapsed);
		recordTcpReport(database.rwinZeroTable, database.tcpReportTable, secsElapsed);

		recordL3Info(database.l3InfoTable, secsElapsed);
		core.services.pcapDumperSecondary.recordOffset(SessionFiles.l3DumpFileName(session), secsElapsed);
	}
}

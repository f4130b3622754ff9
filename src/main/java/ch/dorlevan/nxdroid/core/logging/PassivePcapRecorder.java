/*
 * Runs IP and layer-3 packet capture across a session's life for an SmsLogAgent. When a session
 * opens, each dump starts at second 0 if the installation's Config enables it. Each metrics update
 * writes the activity, radio, IP, location and layer-3 records and marks the current second in
 * both dumps. On close, both dumps stop one second past the last one.
 */
package ch.dorlevan.nxdroid.core.logging;

import ch.dorlevan.nxdroid.core.export.SmsLogAgent;
import ch.dorlevan.nxdroid.core.persistence.entities.Config;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;
import ch.dorlevan.nxdroid.core.util.SessionFiles;

public final class PassivePcapRecorder extends SmsLogAgent {

	@Override
	protected final void onSessionOpened(Session session) {
		// Config is looked up by the session's installation id. The IP and layer-3 flags are
		// checked independently.
		Config config = core.persistence.configCache.getConfig(session.getInstallId());
		if (config.getActiveIpPcap()) {
			core.services.pcapDumper.startDump(SessionFiles.ipDumpFileName(session), daos.ipPcap, session.getSessionId(), 0);
		}
		if (config.getActiveLayer3Pcap()) {
			core.services.pcapDumperSecondary.startDump(SessionFiles.l3DumpFileName(session), daos.l3Pcap, session.getSessionId(), 0);
		}
	}

	@Override
	protected final void onSessionClosed(Session session, long secsElapsed) {
		// Both dumps are stopped without a config check. A session closed at second 120 stops both
		// at 121.
		core.services.pcapDumper.stopDump(SessionFiles.ipDumpFileName(session), secsElapsed + 1);
		core.services.pcapDumperSecondary.stopDump(SessionFiles.l3DumpFileName(session), secsElapsed + 1);
	}

	@Override
	protected final void updateMetrics(long secsElapsed, long secsWithActiveData) {

		logActivityPlus(daos.activityPlus, secsElapsed);

		recordOperator(daos.operator, secsElapsed);
		recordSystem(daos.system, secsElapsed, secsWithActiveData);
		recordRadioFull(daos.radio, secsElapsed, secsWithActiveData);

		logNxRay(daos.nxRay);

		// Extended radio records are added only while stableBucket is active.
		if (core.bufferStore.stableBucket.active) {
			recordRadioExtended(daos.radioExtended, secsElapsed, secsWithActiveData);
		}

		recordIpTraffic(daos.ip, secsElapsed, secsWithActiveData);
		recordLocation(daos.location, secsElapsed);
		recordLocationSummary(daos.locationSummary, secsWithActiveData);

		//PCAPS
		core.services.pcapDumper.recordOffset(SessionFiles.ipDumpFileName(session), secsElapsed);
		recordTcpReport(daos.rwinZero, daos.tcpReport, secsElapsed);

		recordL3Info(daos.l3Info, secsElapsed);

		// Layer-3 offsets are recorded after recordL3Info on every update. Like the IP offset
		// above, this happens without checking whether the dump was started at open.
		core.services.pcapDumperSecondary.recordOffset(SessionFiles.l3DumpFileName(session), secsElapsed);
	}
}

package ch.dorlevan.nxdroid.core.logging;

import ch.dorlevan.nxdroid.core.export.JobLogAgent;
import ch.dorlevan.nxdroid.core.persistence.entities.Config;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;
import ch.dorlevan.nxdroid.core.util.SessionFiles;

/**
 * Job log agent that also drives the ip and layer3 packet captures, and writes the extended
 * variants of activity, metric and system records.
 */
public final class PcapRecorder extends JobLogAgent {

	@Override
	protected final void onSessionOpened(Session session) {
		// Config is looked up by the session's install id. Its flags decide which captures start.
		Config config = core.persistence.configCache.getConfig(session.getInstallId());
		if (config.getActiveIpPcap()) {
			// Captures start at second 0 because they begin together with the session.
			core.services.ipPcap.start(SessionFiles.ipPcapFile(session), jobDaos.ipPcaps, session.getSessionId(), 0);
		}
		if (config.getActiveLayer3Pcap()) {
			core.services.layer3Pcap.start(SessionFiles.layer3PcapFile(session), jobDaos.layer3Pcaps, session.getSessionId(), 0);
		}
	}

	@Override
	protected final void onSessionClosed(Session session, long secsElapsed) {
		// Stops at one past the last elapsed second, e.g. closing at 120 stops at 121. Both
		// captures get a stop call whatever the config flags were.
		core.services.ipPcap.stop(SessionFiles.ipPcapFile(session), secsElapsed + 1);
		core.services.layer3Pcap.stop(SessionFiles.layer3PcapFile(session), secsElapsed + 1);
	}

	@Override
	protected final void updateMetrics(long secsElapsed, long secsWithActiveData) {
		logExtendedActivity(jobDaos.extendedActivities, secsElapsed);
		recordExtendedMetric(jobDaos.metrics, secsElapsed);
		recordCounts(jobDaos.sessionData, secsElapsed, secsWithActiveData);
		recordExtendedSystem(jobDaos.systems, secsElapsed, secsWithActiveData);
		// Extended radio data is recorded only while the buffer store is active.
		if (core.bufferStore.isActive()) {
			recordRadioExtended(jobDaos.radioExtended, secsElapsed, secsWithActiveData);
		}
		recordSessionEvents(jobDaos.events, secsElapsed, secsWithActiveData);
		recordFlags(jobDaos.flags, secsElapsed);
		recordRadioFlush(jobDaos.radio, secsWithActiveData);

		// The ip capture is brought up to this second just before the ip records are written.
		core.services.ipPcap.update(SessionFiles.ipPcapFile(session), secsElapsed);
		recordIp(jobDaos.ipData, jobDaos.ipDetails, secsElapsed);

		recordSystemDelta(jobDaos.systemDeltas, secsElapsed);
		core.services.layer3Pcap.update(SessionFiles.layer3PcapFile(session), secsElapsed);
	}
}

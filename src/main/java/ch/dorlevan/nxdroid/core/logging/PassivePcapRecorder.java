package ch.dorlevan.nxdroid.core.logging;

import ch.dorlevan.nxdroid.core.export.SmsLogAgent;
import ch.dorlevan.nxdroid.core.persistence.entities.Config;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;
import ch.dorlevan.nxdroid.core.util.SessionFiles;

/**
 * SMS log agent that also drives the ip and layer3 captures, writing into its own logs daos.
 */
public final class PassivePcapRecorder extends SmsLogAgent {

	@Override
	protected final void onSessionOpened(Session session) {
		// The install's config flags decide which captures start, both at second 0.
		Config config = core.persistence.configCache.getConfig(session.getInstallId());
		if (config.getActiveIpPcap()) {
			core.services.ipPcap.start(SessionFiles.ipPcapFile(session), logs.ipPcaps, session.getSessionId(), 0);
		}
		if (config.getActiveLayer3Pcap()) {
			core.services.layer3Pcap.start(SessionFiles.layer3PcapFile(session), logs.layer3Pcaps, session.getSessionId(), 0);
		}
	}

	@Override
	protected final void onSessionClosed(Session session, long secsElapsed) {
		// Stops at one past the last elapsed second, e.g. 120 stops at 121.
		core.services.ipPcap.stop(SessionFiles.ipPcapFile(session), secsElapsed + 1);
		core.services.layer3Pcap.stop(SessionFiles.layer3PcapFile(session), secsElapsed + 1);
	}

	@Override
	protected final void updateMetrics(long secsElapsed, long secsWithActiveData) {

		logExtendedActivity(logs.extendedActivities, secsElapsed);

		recordMetric(logs.metrics, secsElapsed);
		recordCounts(logs.sessionData, secsElapsed, secsWithActiveData);
		recordExtendedSystem(logs.systems, secsElapsed, secsWithActiveData);

		logNxRay(logs.nxRay);

		// Extended radio data is recorded only while the buffer store is active.
		if (core.bufferStore.isActive()) {
			recordRadioExtended(logs.radioExtended, secsElapsed, secsWithActiveData);
		}

		recordSessionEvents(logs.events, secsElapsed, secsWithActiveData);
		recordFlags(logs.flags, secsElapsed);
		recordRadioFlush(logs.radio, secsWithActiveData);

		//PCAPS
		core.services.ipPcap.update(SessionFiles.ipPcapFile(session), secsElapsed);
		recordIp(logs.ipData, logs.ipDetails, secsElapsed);

		recordSystemDelta(logs.systemDeltas, secsElapsed);

		core.services.layer3Pcap.update(SessionFiles.layer3PcapFile(session), secsElapsed);
	}
}

/*
 * Adds packet capture to the ActiveRecorder session hooks. At session start it begins IP and
 * layer-3 pcap dumps when the matching passive pcap setting is on. Each update writes the detailed
 * records and marks the current second in every dump whose running flag is set. The pcap start and
 * stop methods are synchronized on the recorder, so their dumper calls and flag changes do not
 * interleave with each other.
 */
package ch.dorlevan.nxdroid.core.logging;

import android.os.Handler;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.subscribers.BackgroundMonitoringSubscriber;
import ch.dorlevan.nxdroid.core.util.SessionFiles;

public final class LiveSessionRecorder extends ActiveRecorder {

	/**
	 * Set by startIpPcap only after startDump has been called. Cleared by the stop method even
	 * when there is no session. onSessionUpdate reads it to decide whether to record an IP offset.
	 */
	private boolean ipPcapRunning = false;
	/**
	 * Layer-3 counterpart of ipPcapRunning, set by startLayer3Pcap and cleared by stopLayer3Pcap.
	 */
	private boolean layer3PcapRunning = false;
	private final class MonitorHandler extends Handler implements BackgroundMonitoringSubscriber.Listener {
		@Override
		public final void onBackgroundMonitoringStarted() {
			NxCore.Services services = core.services;
		}

		@Override
		public final void onBackgroundMonitoringStopped() {
			if (!core.coreTasks.recorder.backgroundMonitoringEnabled.get()) {
				NxCore.Services services = core.services;
			}
		}
	}

	public LiveSessionRecorder() {
		// Every constructed recorder creates its own handler and adds it as a listener on the
		// shared background monitoring subscriber.
		MonitorHandler monitorHandler = new MonitorHandler();
		core.subscribers.backgroundMonitoringSubscriber.addListener(monitorHandler);
	}
	
	//--------------------------------------------------------------
	//Ip Pcap management
	/**
	 * Stops the ip pcap at the given second, or at the current one when none is given.
	 */
	private synchronized void nullToZeroLong(Long secsElapsed) {
		// Without a session no stop is sent to the dumper, but the flag below is still cleared.
		if (session != null) {
			if (secsElapsed != null){
				// The stop second is one past the given one, so a call with 10 stops the dump at
				// 11. When the argument is null, the recorder's own secsElapsed is used instead.
				core.services.pcapDumper.stopDump(SessionFiles.ipDumpFileName(session), secsElapsed + 1);
			} else {
				core.services.pcapDumper.stopDump(SessionFiles.ipDumpFileName(session), this.secsElapsed + 1);
			}
		}
		
		ipPcapRunning = false;
	}
	
	/**
	 * Starts the ip pcap if it is enabled.
	 */
	private synchronized void startIpPcap() {
		if (session != null && SettingsStore.isPassiveIpPcap()) {
			// The dump starts at the recorder's current secsElapsed and writes into the ipPcap
			// store under this session's id.
			core.services.pcapDumper.startDump(SessionFiles.ipDumpFileName(session),
					core.coreTasks.store.ipPcap, session.getSessionId(), this.secsElapsed);
			
			ipPcapRunning = true;
		}
	}
	
	//---------------------------------------------------------------
	//Layer3 management
	private synchronized void stopLayer3Pcap(Long secsElapsed) {
		if (session != null) {
			if (secsElapsed != null) {
				// Same rule as the IP dump: with 10 the layer-3 dump stops at 11, and with null
				// the recorder's secsElapsed plus one is used.
				core.services.pcapDumperSecondary.stopDump(SessionFiles.l3DumpFileName(session), secsElapsed + 1);
			} else {
				core.services.pcapDumperSecondary.stopDump(SessionFiles.l3DumpFileName(session), this.secsElapsed + 1);
			}
		}
		
		layer3PcapRunning = false;
	}

	
	private synchronized void startLayer3Pcap() {
		if (session != null && SettingsStore.isPassiveL3Pcap())
		{		
			// The layer-3 dump uses the secondary dumper and the l3Pcap store, so it runs apart
			// from the IP dump.
			core.services.pcapDumperSecondary.startDump(SessionFiles.l3DumpFileName(session),
					core.coreTasks.store.l3Pcap, session.getSessionId(), this.secsElapsed);
			
			layer3PcapRunning = true;
		}
	}
	
	@Override
	protected final void onSessionStart() {
		NxCore.Services some = core.services;
		// Each start checks its own setting, so either dump can run without the other.
		startIpPcap();
		startLayer3Pcap();
	}
	
	@Override
	protected final void onSessionTick(long secsElapsed) {
		// The tick's primitive long is boxed and is therefore never null, so both stops take the
		// given-second branch. A tick at 30 stops both dumps at 31 and clears both running flags.
		nullToZeroLong(secsElapsed);
		stopLayer3Pcap(secsElapsed);
	}
	
	@Override
	protected final void onSessionUpdate(long secsElapsed,
			long secsWithIpService, long secsWithMonitoringOn,
			boolean hadCustomUserActivity) {

		logActivityPlus(daos.store.activityPlus, secsElapsed, hadCustomUserActivity);
		recordIp(daos.store.ip, secsElapsed, secsWithIpService, secsWithMonitoringOn);
		recordLocation(daos.store.location, secsElapsed);
		recordLocationSummary(daos.store.locationSummary, secsWithIpService);
		recordOperatorDetailed(daos.store.operator, secsElapsed);
		recordRadioDeltaFull(daos.store.radio, secsElapsed, secsWithIpService, secsWithMonitoringOn);

		// Extended radio records are written only while stableBucket is active.
		if (core.bufferStore.stableBucket.active) {
			recordHspaDcExtended(daos.store.radioExtended, secsElapsed, secsWithIpService, secsWithMonitoringOn);
		}

		recordSystemDelta(daos.store.system, secsElapsed, secsWithIpService, secsWithMonitoringOn);
		// An offset goes to this session's IP dump only while the flag shows it was started and
		// not yet stopped.
		if (ipPcapRunning) {
			core.services.pcapDumper.recordOffset(SessionFiles.ipDumpFileName(session), secsElapsed);
		}
		recordL3Info(daos.store.l3Info, secsElapsed);
		if (layer3PcapRunning) {
			core.services.pcapDumperSecondary.recordOffset(SessionFiles.l3DumpFileName(session), secsElapsed);
		}

		// The TCP report writes into two stores in one call, the rwinZero store and the tcpReport
		// store.
		recordTcpReport(daos.store.rwinZero, daos.store.tcpReport, secsElapsed);
	}
}

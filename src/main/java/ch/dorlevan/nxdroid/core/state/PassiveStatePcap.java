/*
 * Keeps the pcap passive-mode service as a lazily created singleton with its own flush groups and
 * components. init opens the coverage, traffic, user-report and device-stats databases, loads the
 * pcap and diag KPI tasks by class name, falls back to default implementations, and installs a
 * forced-update scheduler with live-session and pcap recorders; clear undoes the collector,
 * service and recorder setup. flush flushes the store's cached tables in five independent groups,
 * including the pcap tables, then the coverage tables, bracketed by cache manager events.
 * createInstance hands out a copy that keeps the current store while the singleton moves to a new
 * one.
 */
package ch.dorlevan.nxdroid.core.state;

import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.BaseCoreService;
import ch.dorlevan.nxdroid.core.CoreService;
import ch.dorlevan.nxdroid.core.logging.DefaultPcapSource;
import ch.dorlevan.nxdroid.core.logging.DefaultReportMarker;
import ch.dorlevan.nxdroid.core.logging.SessionCache;
import ch.dorlevan.nxdroid.core.logging.LiveSessionRecorder;
import ch.dorlevan.nxdroid.core.logging.DebugPassiveLogWriter;
import ch.dorlevan.nxdroid.core.logging.PassivePcapRecorder;
import ch.dorlevan.nxdroid.core.persistence.LogDatabase2;
import ch.dorlevan.nxdroid.core.service.collectors.LogDataCollector;
import ch.dorlevan.nxdroid.core.service.collectors.RuntimeCollector;
import ch.dorlevan.nxdroid.core.service.scheduler.ForcedUpdateScheduler;
import ch.dorlevan.nxdroid.core.persistence.DeviceStatsDatabase;
import ch.dorlevan.nxdroid.core.pcap.PcapSource;
import ch.dorlevan.nxdroid.core.cells.ReportMarker;
import ch.dorlevan.persistence.sqlite.BaseCacheDao;

public final class PassiveStatePcap extends BaseCoreService {

	private PassiveStatePcap() {
	}

	// ============================================= Instance & Init/State-Methods ==================================================

	private static PassiveStatePcap instance;

	/**
	 * Returns the singleton instance, creating it and its store on first use.
	 */
	public static synchronized PassiveStatePcap getInstance() {
		// Created once under the class lock; initStore gives the new singleton its own
		// LogDatabase2.
		if (instance == null) {
			instance = new PassiveStatePcap();
			instance.initStore();
		}
		return instance;
	}

	@Override
	public final synchronized void flush() {
		final NxCore core = NxCore.getInstance();
		core.cacheManager.beginEvent("flushDaos");
		super.flushShared();

		// Each group has its own try, so a failure loses only that group's pending writes and the
		// later groups still run.
		if (this.store != null && super.store.db != null) {
			try {
				((BaseCacheDao) super.store.activityPlus).flush();
				((BaseCacheDao) super.store.operator).flush();
			} catch (Exception e) {
				NxCore.getInstance().appContext.logger.log("FlushDaos failed... status passive data lost");
			}

			try {
				((BaseCacheDao) super.store.system).flush();
				((BaseCacheDao) super.store.radio).flush();
				((BaseCacheDao) super.store.radioExtended).flush();
				((BaseCacheDao) super.store.ip).flush();
			} catch (Exception e) {
				NxCore.getInstance().appContext.logger.log("FlushDaos failed... second-to-second passive data lost");
			}

			try {
				((BaseCacheDao) super.store.location).flush();
				((BaseCacheDao) super.store.locationSummary).flush();
			} catch (Exception e) {
				NxCore.getInstance().appContext.logger.log("FlushDaos failed... location passive data lost");
			}

			try {
				((BaseCacheDao) super.store.events).flush();
				((BaseCacheDao) super.store.locatedEvents).flush();
			} catch (Exception e) {
				NxCore.getInstance().appContext.logger.log("FlushDaos failed... events passive data lost");
			}

			// This group ends with rebuild on tcpReport rather than flush; an exception earlier in
			// the group skips it.
			try {
				((BaseCacheDao) super.store.ipPcap).flush();
				((BaseCacheDao) super.store.l3Info).flush();
				((BaseCacheDao) super.store.l3Pcap).flush();
				((BaseCacheDao) super.store.rwinZero).flush();
				((BaseCacheDao) super.store.tcpReport).rebuild();
			} catch (Exception e) {
				NxCore.getInstance().appContext.logger.log("FlushDaos failed... pcap passive data lost");
			}

		}
		// Copies made by cloneEmpty have coverageDaos null, so they always skip these flushes.
		if (super.coverageDaos != null && super.coverageDaos.db != null) {

			try {
				((BaseCacheDao) super.coverageDaos.levelIndexes).flush();
				((BaseCacheDao) super.coverageDaos.coverage2gs).flush();
				((BaseCacheDao) super.coverageDaos.coverage3gs).flush();
				((BaseCacheDao) super.coverageDaos.coverage4gs).flush();
			} catch (Exception e) {
				NxCore.getInstance().appContext.logger.log("FlushDaos failed... local coverage map data lost");
			}
		}

		core.cacheManager.endEvent("flushDaos");
	}

	/** Creates a copy that shares the current store. */
	@Override
	public final BaseCoreService createInstance() {
		final PassiveStatePcap newInstance = cloneEmpty();
		return newInstance;
	}

	/** The copy keeps the store; the singleton gets a fresh one. */
	private synchronized PassiveStatePcap cloneEmpty() {
		final PassiveStatePcap newInstance = new PassiveStatePcap();
		// The copy refers to the same store object until initStore below gives the singleton a new
		// one.
		newInstance.store = this.store;
		newInstance.coverageDaos = null;
		newInstance.coverageDaos2 = null;
		newInstance.processTrafficDaos = null;
		newInstance.userReportsDaos = null;
		// initStore runs on the static instance, not on this, so the singleton gets the fresh
		// store and the copy keeps the old one.
		instance.initStore();
		return newInstance;
	}

	private void initStore() {
		super.store = new LogDatabase2(NxCore.mode);
	}

	@Override
	public final void init() {
		final NxCore core = NxCore.getInstance();

		// These four must be assigned before init runs, since getInstance creates only the store.
		super.coverageDaos.open();
		super.coverageDaos2.openCoverageDatabase();
		this.processTrafficDaos.open();
		super.userReportsDaos.openUserReports();
		// deviceStatsDaos is created and opened anew on each init.
		super.deviceStatsDaos = new DeviceStatsDatabase();
		super.deviceStatsDaos.open();

		// Init collection services
		super.dataCollector = new LogDataCollector();

		if (services == null) {
			services = new ServiceHolder();
		}

		if (services.runtimeService == null) {
			services.runtimeService = new RuntimeCollector();
		}

		if (services.alarmService != null && !NxConfig.EasyTaxiMode) {
			services.alarmService.init();
		}

		// Data connection sessions: attached here, on the service's worker thread (it has a Looper)
		if (core.services != null) {
			core.services.bundle.networkCollector.start();
		}

		// The KPI tasks are loaded by name since their modules are optional
		try {
			// Both tasks are created by reflection and cast to their interfaces, replacing any
			// earlier values; if the first class cannot be loaded, the second is not tried and the
			// exception is logged. When core.services is null, the resulting NullPointerException
			// is caught and logged by the same handler.
			core.services.bundle.pcapSource = (PcapSource) Class.forName("ch.dorlevan.nxdroid.pcap.kpi.ObtainPcapKpisTask").newInstance();
			core.services.bundle.reportMarker = (ReportMarker) Class.forName("ch.dorlevan.nxdroid.diag.kpi.ObtainDiagKpisTask").newInstance();
		} catch (Exception e) {
			core.appContext.logger.log(e);
		}

		super.scheduler = new ForcedUpdateScheduler();
		super.serviceLogic = new CoreService();

		// Fall back to default implementations when none were set
		if (core.services != null && core.services.bundle.pcapSource == null) {
			// Defaults fill only fields still null, for example when the KPI classes could not be
			// loaded.
			core.services.bundle.pcapSource = new DefaultPcapSource();
		}
		if (core.services != null && core.services.bundle.reportMarker == null) {
			core.services.bundle.reportMarker = new DefaultReportMarker();
		}

		super.recorder = new LiveSessionRecorder();
		super.logWriter = new DebugPassiveLogWriter();
		super.sessionEndRecorder = new PassivePcapRecorder();
	}

	@Override
	public final void clear() {

		// clear expects init to have run: dataCollector, services, networkService, recorder,
		// sessionEndRecorder and scheduler are used without null checks.
		super.dataCollector.shutdown();
		super.dataCollector.clear();
		super.dataCollector = null;

		// Clear alarm and network service
		if (services.alarmService != null && !NxConfig.EasyTaxiMode) {
			services.alarmService.clear();
		}
		// networkService is initialised and then stopped before its reference is dropped; init
		// does not assign it.
		services.networkService.init();
		services.networkService.stop();
		if (NxCore.getInstance().services != null) {
			NxCore.getInstance().services.bundle.networkCollector.stop();
		}

		// Only the alarm and network services are nulled before the holder itself is dropped.
		services.alarmService = null;
		services.networkService = null;
		services = null;

		super.recorder.unregister();
		super.recorder = null;
		super.logWriter = null;
		super.sessionEndRecorder.unsubscribe();
		// The session cache is cleared only after the end recorder has unsubscribed.
		SessionCache.clear();
		super.sessionEndRecorder = null;

		super.scheduler.clear();
	}

	@Override
	public final synchronized void shutdown() {
		// Only the store is closed here before the singleton is reset, so the next getInstance
		// builds a new one with a fresh store.
		super.store.close();
		instance = null;
	}

}

/*
 * Keeps the basic passive-mode service as a lazily created singleton whose log store is built on
 * first access. init opens the coverage, traffic, user-report and device-stats databases, sets up
 * the data collector and the runtime and alarm services, starts the network collector, and
 * installs the scheduler, service logic, recorder and writers; clear tears the collector, services
 * and recorders down again. flush runs under the instance lock and flushes the store's cached
 * tables in independent groups, bracketed by begin and end events on the core's cache manager.
 * createInstance hands out a copy that keeps the current store while the singleton switches to a
 * fresh one.
 */
package ch.dorlevan.nxdroid.core.state;

import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.BaseCoreService;
import ch.dorlevan.nxdroid.core.CoreService;
import ch.dorlevan.nxdroid.core.logging.DefaultPcapSource;
import ch.dorlevan.nxdroid.core.logging.DefaultReportMarker;
import ch.dorlevan.nxdroid.core.logging.SessionCache;
import ch.dorlevan.nxdroid.core.logging.ActiveRecorder;
import ch.dorlevan.nxdroid.core.logging.SessionEndRecorder;
import ch.dorlevan.nxdroid.core.logging.PassiveLogWriter;
import ch.dorlevan.nxdroid.core.persistence.LogDatabase2;
import ch.dorlevan.nxdroid.core.service.collectors.LogDataCollector;
import ch.dorlevan.nxdroid.core.service.collectors.RuntimeCollector;
import ch.dorlevan.nxdroid.core.service.scheduler.UpdateScheduler;
import ch.dorlevan.nxdroid.core.persistence.DeviceStatsDatabase;
import ch.dorlevan.persistence.sqlite.BaseCacheDao;

public final class PassiveStateBasic extends BaseCoreService {

	private PassiveStateBasic() {
	}

	// ============================================= Instance & Init/State-Methods ==================================================

	private static PassiveStateBasic instance;

	/**
	 * Returns the singleton instance, creating it and its store on first use.
	 */
	public static synchronized PassiveStateBasic getInstance() {
		// Only the store is created here. init dereferences coverageDaos, coverageDaos2, processTrafficDaos
		// and userReportsDaos, so they must be non-null before init runs.
		if (instance == null) {
			instance = new PassiveStateBasic();
			instance.initStore();
		}
		return instance;
	}

	@Override
	public final synchronized void flush() {
		final NxCore core = NxCore.getInstance();
		// flushShared runs before any of the store-specific groups below.
		core.cacheManager.beginEvent("flushDaos");
		super.flushShared();
		// An instance whose store has no open database skips all four groups; each group has its
		// own try, so a failure loses only that group's pending data and the later groups still
		// run.
		if (store != null && super.store.db != null) {
			try {
				((BaseCacheDao) super.store.activity).flush();
				((BaseCacheDao) super.store.operator).flush();
			} catch (Exception e) {
				NxCore.getInstance().appContext.logger.log("FlushDaos failed... status passive data lost");
			}

			try {
				((BaseCacheDao) super.store.system).flush();
				((BaseCacheDao) super.store.radio).flush();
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
			
		}
		// Coverage DAOs are flushed like the others. Copies made by cloneEmpty have coverageDaos
		// null, so they always skip this block.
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
		final PassiveStateBasic newInstance = cloneEmpty();
		return newInstance;
	}

	/** The copy keeps the store; the singleton gets a fresh one. */
	private synchronized PassiveStateBasic cloneEmpty() {
		final PassiveStateBasic newInstance = new PassiveStateBasic();
		// The copy takes the same store object, not a duplicate, so both refer to one database
		// until the singleton is given a new one below.
		newInstance.store = super.store;
		// Only the store is carried over; the coverage, traffic and user-report databases stay
		// null on the copy.
		newInstance.coverageDaos = null;
		newInstance.coverageDaos2 = null;
		newInstance.processTrafficDaos = null;
		newInstance.userReportsDaos = null;
		// initStore is called on the static singleton, not on this, so the singleton moves to a
		// new LogDatabase2 while the copy keeps the old one.
		instance.initStore();
		return newInstance;
	}

	private void initStore() {
		super.store = new LogDatabase2(NxCore.mode);

	}

	@Override
	public final void init() {
		final NxCore core = NxCore.getInstance();

		super.coverageDaos.open();
		super.coverageDaos2.openCoverageDatabase();
		super.processTrafficDaos.open();
		super.userReportsDaos.openUserReports();

		// deviceStatsDaos is the only database created here, so each init replaces it with a newly
		// opened instance.
		super.deviceStatsDaos = new DeviceStatsDatabase();
		super.deviceStatsDaos.open();

		// Init collection services
		super.dataCollector = new LogDataCollector();

		// The holder and the runtime collector are created only when absent, so a second init
		// keeps existing ones.
		if (services == null) {
			services = new ServiceHolder();
		}

		if (services.runtimeService == null) {
			services.runtimeService = new RuntimeCollector();
		}

		// The alarm service is initialised only if it was already set and EasyTaxiMode is off;
		// init never creates it.
		if (services.alarmService != null && !NxConfig.EasyTaxiMode) {
			services.alarmService.init();
		}

		// Data connection sessions: attached here, on the service's worker thread (it has a Looper)
		if (core.services != null) {
			core.services.bundle.networkCollector.start();
		}

		super.scheduler = new UpdateScheduler();
		super.serviceLogic = new CoreService();

		// Fall back to default implementations when none were set
		if (core.services != null) {
			// Defaults are installed only where nothing was set before, so an implementation
			// assigned earlier survives init.
			if (core.services.bundle.pcapSource == null) {
				core.services.bundle.pcapSource = new DefaultPcapSource();
			}
			if (core.services.bundle.reportMarker == null) {
				core.services.bundle.reportMarker = new DefaultReportMarker();
			}
		}

		super.recorder = new ActiveRecorder();

		super.logWriter = new PassiveLogWriter();
		super.sessionEndRecorder = new SessionEndRecorder();

	}

	@Override
	public final void clear() {

		// clear expects init to have run: dataCollector, services, networkService, recorder,
		// sessionEndRecorder and scheduler are all used without null checks.
		super.dataCollector.shutdown();
		super.dataCollector.clear();
		super.dataCollector = null;

		// Clear alarm and network service
		if (services.alarmService != null && !NxConfig.EasyTaxiMode) {
			services.alarmService.clear();
		}
		// networkService is initialised and then stopped before its reference is dropped; init
		// does not assign it, so it must be set elsewhere before clear.
		services.networkService.init();
		services.networkService.stop();
		if (NxCore.getInstance().services != null) {
			NxCore.getInstance().services.bundle.networkCollector.stop();
		}

		services.locationService = null;
		services.phoneStateService = null;
		services.alarmService = null;
		services.networkService = null;
		// With services null, the next init builds a new ServiceHolder and a new runtime
		// collector.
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
		// Closes the store, the four databases init opens and deviceStatsDaos, then resets the
		// singleton so the next getInstance builds a new one with a fresh store.
		store.close();
		coverageDaos.close();
		coverageDaos2.close();
		processTrafficDaos.close();
		userReportsDaos.close();
		deviceStatsDaos.close();
		instance = null;
	}

}

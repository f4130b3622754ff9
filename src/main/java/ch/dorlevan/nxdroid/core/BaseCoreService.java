package ch.dorlevan.nxdroid.core;

import ch.dorlevan.nxdroid.core.export.PassiveLogWriterAgent;
import ch.dorlevan.nxdroid.core.export.PassiveSessionManager;
import ch.dorlevan.nxdroid.core.export.SmsLogAgent;
import ch.dorlevan.nxdroid.core.persistence.CoverageDatabase;
import ch.dorlevan.nxdroid.core.persistence.CoverageDatabase2;
import ch.dorlevan.nxdroid.core.persistence.DeviceStatsDatabase;
import ch.dorlevan.nxdroid.core.persistence.LogDatabase2;
import ch.dorlevan.nxdroid.core.persistence.ProcessTrafficDatabase;
import ch.dorlevan.nxdroid.core.persistence.UserReportsDatabase;
import ch.dorlevan.nxdroid.core.service.CoreServiceLogic;
import ch.dorlevan.nxdroid.core.service.collectors.AlarmService;
import ch.dorlevan.nxdroid.core.service.collectors.CallDataCollector;
import ch.dorlevan.nxdroid.core.service.collectors.ForegroundProcessMonitor;
import ch.dorlevan.nxdroid.core.service.collectors.LogDataCollector;
import ch.dorlevan.nxdroid.core.service.collectors.RuntimeService;
import ch.dorlevan.nxdroid.core.service.collectors.StateMonitor;
import ch.dorlevan.persistence.sqlite.BaseCacheDao;

public abstract class BaseCoreService implements NxCore.TickHandler {

	/**
	 * This is an inner class, so it can only be created through a BaseCoreService instance.
	 * runtimeService starts null.
	 */
	public final class ServiceHolder {
		public CallDataCollector scheduler = new CallDataCollector();
		public StateMonitor monitor = new StateMonitor();
		public ForegroundProcessMonitor networkService = new ForegroundProcessMonitor();
		public AlarmService alarmService = new AlarmService();
		public RuntimeService runtimeService = null;
	}

	public abstract BaseCoreService createInstance();

	public LogDatabase2 logDaos = null;

	/**
	 * The coverage, traffic and report DAO holders are built at construction. logDaos,
	 * deviceStatsDaos and services start null.
	 */
	public CoverageDatabase coverageDaos = new CoverageDatabase();
	public CoverageDatabase2 coverageDaos2 = new CoverageDatabase2();
	public ProcessTrafficDatabase processTrafficDaos = new ProcessTrafficDatabase();
	public UserReportsDatabase userReportsDaos = new UserReportsDatabase();

	public DeviceStatsDatabase deviceStatsDaos = null;
	public ServiceHolder services;

	public SmsLogAgent smsAgent = null;
	public LogDataCollector dataCollector = null;
	public CoreServiceLogic serviceLogic = null;
	public PassiveSessionManager locationListener = null;

	public PassiveLogWriterAgent connectivityListener = null;

	/**
	 * Shares the instance lock with stopDataCollection. It does nothing unless coverageDaos and
	 * its ready field are set.
	 */
	public final synchronized void clearCoverageDaos() {
		if (this.coverageDaos != null && this.coverageDaos.ready != null) {
			// Each DAO must be a BaseCacheDao. The first one that throws skips the caches listed
			// after it.
			try {
				((BaseCacheDao) this.coverageDaos.cellDao).clearCache();
				((BaseCacheDao) this.coverageDaos.signalDao).clearCache();
				((BaseCacheDao) this.coverageDaos.wifiDao).clearCache();
				((BaseCacheDao) this.coverageDaos.sessionDao).clearCache();
			} catch (Exception e) {
				NxCore.getInstance().appContext.appSink.log("Clear Daos failed...");
			}
			NxCore.getInstance().appContext.appSink.log("Local coverage Daos cleared.");
		}
	}

	/**
	 * Does nothing when locationListener is null.
	 */
	public final synchronized void stopDataCollection() {
		if (this.locationListener != null) {
			this.locationListener.flushTimeAlive();
		}
	}
}

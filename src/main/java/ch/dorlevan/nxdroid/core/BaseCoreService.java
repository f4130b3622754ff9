package ch.dorlevan.nxdroid.core;

import ch.dorlevan.nxdroid.core.export.PassiveLogWriterAgent;
import ch.dorlevan.nxdroid.core.model.DataTechnology;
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
import ch.dorlevan.nxdroid.core.service.scheduler.UpdateScheduler;
import ch.dorlevan.nxdroid.core.service.tasks.CallMonitor;
import ch.dorlevan.nxdroid.core.service.tasks.ProcessTrafficCollector;
import ch.dorlevan.persistence.sqlite.BaseCacheDao;

public abstract class BaseCoreService implements NxCore.TickHandler {

	/**
	 * This is an inner class, so it can only be created through a BaseCoreService instance.
	 * runtimeService starts null.
	 */
	public final class ServiceHolder {
		public CallDataCollector phoneStateService = new CallDataCollector();
		public StateMonitor locationService = new StateMonitor();
		public ForegroundProcessMonitor networkService = new ForegroundProcessMonitor();
		public AlarmService alarmService = new AlarmService();
		public RuntimeService runtimeService = null;
		public ProcessTrafficCollector processTraffic = new ProcessTrafficCollector();
		public CallMonitor calls = new CallMonitor();
	}

	/**
	 * Holder of the optional data-technology switching module. No module is installed by
	 * default, so ddtSwitcher stays null until one is set.
	 */
	public static final class DdtModule {
		public DdtSwitcher ddtSwitcher = null;
	}

	/**
	 * Switches the data technology of the device back to a network generation.
	 */
	public interface DdtSwitcher {
		void switchTo(DataTechnology.NetworkGeneration generation);
	}

	public final DdtModule ddtModule = new DdtModule();

	public abstract BaseCoreService createInstance();

	public LogDatabase2 store = null;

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

	public SmsLogAgent sessionEndRecorder = null;
	public LogDataCollector dataCollector = null;
	public CoreServiceLogic serviceLogic = null;
	public PassiveSessionManager recorder = null;

	public PassiveLogWriterAgent logWriter = null;
	public UpdateScheduler scheduler = null;

	/**
	 * Places an event time (elapsed ms) on the session time line of the passive recorder; 0 while
	 * there is no recorder.
	 */
	public interface NetworkClock {
		long getOffset(long eventElapsedMillis);
	}

	public final NetworkClock networkClock = new NetworkClock() {
		@Override
		public long getOffset(long eventElapsedMillis) {
			final PassiveSessionManager current = recorder;
			return current != null ? current.toSessionTime(eventElapsedMillis) : 0L;
		}
	};

	/**
	 * Writes the pending passive logs (and the session's time alive) of the recorder before a
	 * session part is closed; does nothing while there is no recorder.
	 */
	public final class Flusher {
		public void flush() {
			final PassiveSessionManager current = recorder;
			if (current != null) {
				current.flushTime();
			}
		}
	}

	public final Flusher flusher = new Flusher();

	/**
	 * Reloads the trigger wake-ups from the jobs' cron triggers after the triggers were switched
	 * on or off; does nothing while there is no service logic.
	 */
	public final class TriggerManager {
		public void refresh(boolean executeJob) {
			final CoreServiceLogic current = serviceLogic;
			if (current != null) {
				current.scheduleNextExecution(executeJob);
			}
		}
	}

	public final TriggerManager triggerManager = new TriggerManager();

	/**
	 * Brings the per-app traffic counted so far into the traffic store (today's rows), on the
	 * caller's thread; does nothing while the services are not set up.
	 */
	public final class TrafficUpdater {
		public void update() {
			final ServiceHolder current = services;
			if (current != null && current.processTraffic != null) {
				current.processTraffic.update();
			}
		}
	}

	public final TrafficUpdater trafficUpdater = new TrafficUpdater();

	/**
	 * Takes the instance lock. It does nothing unless coverageDaos and its ready field are set.
	 */
	public final synchronized void clearCoverageDaos() {
		if (this.coverageDaos != null && this.coverageDaos.db != null) {
			// Each DAO must be a BaseCacheDao. The first one that throws skips the caches listed
			// after it.
			try {
				((BaseCacheDao) this.coverageDaos.levelIndexes).clearCache();
				((BaseCacheDao) this.coverageDaos.coverage2gs).clearCache();
				((BaseCacheDao) this.coverageDaos.coverage3gs).clearCache();
				((BaseCacheDao) this.coverageDaos.coverage4gs).clearCache();
			} catch (Exception e) {
				NxCore.getInstance().appContext.appSink.log("Clear Daos failed...");
			}
			NxCore.getInstance().appContext.appSink.log("Local coverage Daos cleared.");
		}
	}

	/**
	 * Does nothing when locationListener is null. Takes no instance lock: the recorder's flush
	 * waits for the recorder, which holds its own lock while closeSession takes this one.
	 */
	public final void stopDataCollection() {
		if (this.recorder != null) {
			this.recorder.flushTime();
		}
	}

	/**
	 * Flushes the DAOs that every edition shares: per-app traffic and device stats. A failing
	 * group is logged and does not stop the next one.
	 */
	protected final void flushShared() {
		if (this.processTrafficDaos != null && this.processTrafficDaos.db != null) {
			try {
				((BaseCacheDao) this.processTrafficDaos.dayTraffic).flushAll();
				((BaseCacheDao) this.processTrafficDaos.kernelTraffic).flushAll();
				((BaseCacheDao) this.processTrafficDaos.bucketTraffic).flushAll();
			} catch (Exception e) {
				NxCore.getInstance().appContext.logger.log("FlushDaos failed... traffic data lost");
			}
		}
		if (this.deviceStatsDaos != null && this.deviceStatsDaos.db != null) {
			try {
				((BaseCacheDao) this.deviceStatsDaos.secondsDeviceStats).flushAll();
			} catch (Exception e) {
				NxCore.getInstance().appContext.logger.log("FlushDaos failed... device stats data lost");
			}
		}
	}
}

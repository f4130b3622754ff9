package ch.dorlevan.nxdroid.core.service.collectors;

import ch.dorlevan.nxdroid.core.NxCore;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The periodic tick of the core service logic: start initialises the device once (on the
 * caller's thread), then the service logic of the core tasks ticks once per second on this service's thread; clear stops it
 * with a last, stopping tick.
 */
public final class AlarmService {
	private ScheduledExecutorService executor = null;
	private ScheduledFuture<?> future = null;

	/** Prepares the tick thread. */
	public final synchronized void init() {
		if (executor == null) {
			executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r);
					t.setName("CoreTick");
					return t;
				}
			});
		}
	}

	/** Starts ticking the service logic once per second; a running tick is left as it is. */
	public final synchronized void start() {
		init();
		if (future != null) {
			return;
		}
		// The device is initialised once before the first tick, on the caller's thread (the
		// service's worker): the phone listeners it registers need that thread's Looper.
		final NxCore core = NxCore.getInstance();
		try {
			if (core != null && core.coreTasks != null && core.coreTasks.serviceLogic != null) {
				core.coreTasks.serviceLogic.initializeDevice();
			}
		} catch (Exception e) {
			core.appContext.logger.log(e);
		}
		future = executor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				tick(false);
			}
		}, 0, 1000, TimeUnit.MILLISECONDS);
	}

	/** Stops ticking; the last tick runs with stopRequested set. */
	public final synchronized void clear() {
		if (future != null) {
			future.cancel(false);
			future = null;
			executor.execute(new Runnable() {
				@Override
				public void run() {
					tick(true);
				}
			});
		}
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
	}

	private static void tick(boolean stopRequested) {
		final NxCore core = NxCore.getInstance();
		try {
			if (core != null && core.coreTasks != null && core.coreTasks.serviceLogic != null) {
				core.coreTasks.serviceLogic.tick(stopRequested);
			}
		} catch (Exception e) {
			core.appContext.logger.log(e);
		}
	}
}

package ch.dorlevan.nxdroid.core.service.collectors;

import android.app.ActivityManager;
import android.content.Context;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.subscribers.ProcessSubscriber;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Watches which app process is in the foreground, once per second between init and stop, and
 * publishes FOREGROUND_PROCESS_CHANGED with the package name whenever it changes.
 */
public final class ForegroundProcessMonitor {
	private final NxCore core;
	private ScheduledExecutorService executor = null;
	private String lastPackage = null;

	public ForegroundProcessMonitor() {
		this.core = NxCore.getInstance();
	}

	public final synchronized void init() {
		if (executor != null) {
			return;
		}
		executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r);
			}
		});
		executor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				check();
			}
		}, 0, 1000, TimeUnit.MILLISECONDS);
	}

	public final synchronized void stop() {
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
	}

	private void check() {
		try {
			final ActivityManager am = (ActivityManager) core.context.getSystemService(Context.ACTIVITY_SERVICE);
			final List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
			if (processes == null) {
				return;
			}
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					final String packageName = info.pkgList != null && info.pkgList.length > 0 ? info.pkgList[0] : info.processName;
					if (packageName != null && !packageName.equals(lastPackage)) {
						lastPackage = packageName;
						core.subscribers.processSubscriber.publish(ProcessSubscriber.Message.FOREGROUND_PROCESS_CHANGED, packageName);
					}
					return;
				}
			}
		} catch (Exception e) {
			core.appContext.logger.log(e);
		}
	}
}

package ch.dorlevan.nxdroid.core.service.collectors;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;

import ch.dorlevan.nxdroid.core.NxCore;

/**
 * Reads the runtime figures from the system: uptime since boot and the memory still available.
 */
public final class RuntimeCollector implements RuntimeService {
	@Override
	public final long getUptimeMillis() {
		return SystemClock.elapsedRealtime();
	}

	@Override
	public final long getAvailableMemory() {
		final ActivityManager am = (ActivityManager) NxCore.getInstance().context.getSystemService(Context.ACTIVITY_SERVICE);
		final ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		return info.availMem;
	}
}

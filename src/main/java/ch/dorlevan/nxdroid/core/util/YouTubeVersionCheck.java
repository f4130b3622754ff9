package ch.dorlevan.nxdroid.core.util;

import android.content.pm.PackageManager;

import ch.dorlevan.nxdroid.core.NxCore;

/**
 * Probes whether the YouTube app that the video streaming test plays through is installed.
 */
public final class YouTubeVersionCheck implements StateProbe {
	private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

	@Override
	public final boolean isSupported() {
		try {
			NxCore.getInstance().context.getPackageManager().getPackageInfo(YOUTUBE_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}

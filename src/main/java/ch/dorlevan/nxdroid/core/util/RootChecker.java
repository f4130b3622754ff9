package ch.dorlevan.nxdroid.core.util;

import java.io.File;

/**
 * Tells whether the device is rooted: an "su" binary in one of the usual places.
 */
public final class RootChecker {
	private static final String[] SU_PATHS = {
			"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
			"/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su"
	};

	private RootChecker() {
	}

	public static boolean isRootAvailable() {
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}
}

package ch.dorlevan.nxdroid.core.util;

import android.content.Context;
import android.provider.Settings;

/**
 * Tells whether the device-wide "allow mock locations" developer setting is on. From API 23 the
 * setting no longer exists (mock apps are chosen per app, and each fix tells whether it is a mock
 * one), so it reads as off there.
 */
public final class MockLocationChecker {
	private MockLocationChecker() {
	}

	@SuppressWarnings("deprecation")
	public static boolean isMockLocationEnabled(Context context) {
		try {
			return !"0".equals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION))
					&& Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION) != null;
		} catch (Exception e) {
			return false;
		}
	}
}

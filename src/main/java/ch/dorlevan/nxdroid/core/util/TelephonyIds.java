package ch.dorlevan.nxdroid.core.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Device identity (device id and IMSI) read from the telephony service. Needs READ_PHONE_STATE; without it, or without
 * a SIM, getImsi returns null.
 */
public final class TelephonyIds implements NamedSource {
	private final Context context;

	public TelephonyIds(Context context) {
		this.context = context;
	}

	@Override
	public final String getDeviceId() {
		try {
			final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return telephonyManager != null ? telephonyManager.getDeviceId() : null;
		} catch (SecurityException e) {
			return null;
		}
	}

	@Override
	public final String getImsi() {
		try {
			final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return telephonyManager != null ? telephonyManager.getSubscriberId() : null;
		} catch (SecurityException e) {
			return null;
		}
	}
}

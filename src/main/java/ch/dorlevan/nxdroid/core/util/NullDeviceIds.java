package ch.dorlevan.nxdroid.core.util;

/**
 * Device identity used while READ_PHONE_STATE is not granted: there is none.
 */
public final class NullDeviceIds implements NamedSource {
	@Override
	public final String getDeviceId() {
		return null;
	}

	@Override
	public final String getImsi() {
		return null;
	}
}

package ch.dorlevan.nxdroid.core.network.info.data;

/**
 * The network a bucket was measured on: whether it was connected and the PLMN code (MCC and MNC
 * joined) of its operator. Two infos are equal when both values are.
 */
public final class NetworkInfo2 {
	public boolean connected;
	public Integer plmnCode;

	public NetworkInfo2() {
	}

	public NetworkInfo2(boolean connected, Integer plmnCode) {
		this.connected = connected;
		this.plmnCode = plmnCode;
	}

	public boolean isConnected() {
		return connected;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof NetworkInfo2)) {
			return false;
		}
		NetworkInfo2 other = (NetworkInfo2) o;
		return other.connected == connected
				&& (plmnCode == null ? other.plmnCode == null : plmnCode.equals(other.plmnCode));
	}

	@Override
	public int hashCode() {
		return (connected ? 1 : 0) + 31 * (plmnCode == null ? 0 : plmnCode.hashCode());
	}
}

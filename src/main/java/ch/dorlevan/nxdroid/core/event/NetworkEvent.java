/*
 * Timestamped event for Wi-Fi connectivity and roaming attach or detach changes, shown as an
 * uppercase label.
 */
package ch.dorlevan.nxdroid.core.event;

public final class NetworkEvent extends EventBase
{
	public final NetworkEventType type;

	public NetworkEvent(long time, NetworkEventType type)
	{
		super(time);
		this.type = type;
	}

	@Override
	public final String toString()
	{
		// All four NetworkEventType constants are handled; the default throws only for a type with
		// no case here.
		switch (type)
		{
		case WifiConnectivityOn:
			return "WIFI CONNECTIVITY ON";
		case WifiConnectivityOff:
			return "WIFI CONNECTIVITY OFF";
		case RoamingAttached:
			return "ROAMING ATTACHED";
		case RoamingDetached:
			return "ROAMING DETACHED";
		default:
			throw new RuntimeException("Unknown network event:" + type.name());
		}
	}
}

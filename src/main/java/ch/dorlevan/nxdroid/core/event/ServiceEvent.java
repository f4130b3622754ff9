/*
 * Timestamped service and radio-power state event whose text is a label for its ServiceState2
 * type. The detail string is kept with the event, but toString does not include it.
 */
package ch.dorlevan.nxdroid.core.event;

public final class ServiceEvent extends EventBase
{
	@SuppressWarnings("unused")
	private String detail;
	// Public:
	public final ServiceState2 type;

	public ServiceEvent(long systemTime, ServiceState2 type, String detail)
	{
		super(systemTime);
		this.type = type;
		this.detail = detail;
	}

	@Override
	public final String toString()
	{
		// All five ServiceState2 constants have a label; the default throws only for a state with
		// no case here.
		switch (type)
		{
		case RetrievedService:
			return "RETRIEVED SERVICE";
		case NoService:
			return "NO SERVICE";
		case EmergencyOnly:
			return "EMERGENCY ONLY";
		case RadioPowerOff:
			return "RADIO POWER OFF";
		case RadioPowerOn:
			return "RADIO POWER ON";
		default:
			throw new RuntimeException("Unknown system event:" + type.name());
		}
	}
}

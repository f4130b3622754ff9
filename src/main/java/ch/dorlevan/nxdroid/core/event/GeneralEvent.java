/*
 * Wraps a GeneralEventType as a timestamped event whose text is the type's label. startTime and
 * endTime stay null until a caller assigns them.
 */
package ch.dorlevan.nxdroid.core.event;

public final class GeneralEvent extends EventBase
{
	public Long startTime = null;
	public Long endTime = null;

	public final GeneralEventType type;

	/**
	 * Defaults user presence to true.
	 */
	public GeneralEvent(long systemTime, GeneralEventType type)
	{
		this(systemTime, type, true);
	}

	public GeneralEvent(long systemTime, GeneralEventType type, boolean userPresent)
	{
		super(systemTime, userPresent);
		this.type = type;
	}

	@Override
	public final String toString()
	{
		return type.toString();
	}
}

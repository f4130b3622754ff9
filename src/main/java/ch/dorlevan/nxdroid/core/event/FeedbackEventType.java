/*
 * Lists the kinds of user feedback and converts them to and from the int codes 10 through 18 in
 * declaration order. Because of this, toCode and fromCode undo each other for every constant.
 */
package ch.dorlevan.nxdroid.core.event;

public enum FeedbackEventType
{
	DropCall,
	EchoInCall,
	ImpossibleToHear,
	ImpossibleToCall,
	SlowConnection,
	ImpossibleToConnect,
	DataConnectionDropped,
	BadVideoQuality,
	OtherEvent;

	/**
	 * The 99 default cannot be reached by any current constant, and a null argument throws
	 * NullPointerException at the switch.
	 */
	public static int toCode(FeedbackEventType status)
	{
		switch (status)
		{
		case DropCall:
			return 10;
		case EchoInCall:
			return 11;
		case ImpossibleToHear:
			return 12;
		case ImpossibleToCall:
			return 13;
		case SlowConnection:
			return 14;
		case ImpossibleToConnect:
			return 15;
		case DataConnectionDropped:
			return 16;
		case BadVideoQuality:
			return 17;
		case OtherEvent:
			return 18;
		default:
			return 99;
		}
	}

	/**
	 * Any code outside 10..18, including the 99 that toCode can return, throws
	 * IllegalStateException rather than mapping to OtherEvent.
	 */
	public static FeedbackEventType fromCode(int code)
	{
		switch (code)
		{
		case 10:
			return DropCall;
		case 11:
			return EchoInCall;
		case 12:
			return ImpossibleToHear;
		case 13:
			return ImpossibleToCall;
		case 14:
			return SlowConnection;
		case 15:
			return ImpossibleToConnect;
		case 16:
			return DataConnectionDropped;
		case 17:
			return BadVideoQuality;
		case 18:
			return OtherEvent;
		default:
			throw new IllegalStateException("Unknown Status parcel value " + code);
		}
	}
}

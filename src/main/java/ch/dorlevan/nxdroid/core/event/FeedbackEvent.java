/*
 * Models a timestamped user-feedback event made of a FeedbackEventType, an int category and an
 * optional description, passing time, location and user presence to EventBase. The nested
 * EventCategory holds the two category constants and maps raw ints onto them. toString turns the
 * type into a fixed log label.
 */
package ch.dorlevan.nxdroid.core.event;

import com.google.android.gms.maps.model.LatLng;

public final class FeedbackEvent extends EventBase
{
	// Public:
	public static final class EventCategory
	{
		public static final int FEEDBACK = 1;
		public static final int NETWORK = 2;

		protected EventCategory()
		{
		}

		/**
		 * Passes 1 or 2 through unchanged and maps any other int to 99 instead of failing; e.g.
		 * normalize(5) returns 99.
		 */
		public static int normalize(int category)
		{
			switch (category)
			{
			case FEEDBACK:
			case NETWORK:
				return category;
			default:
				return 99;
			}
		}

		/**
		 * Returns a clone, so callers cannot change the shared backing array.
		 */
		public static int[] values()
		{
			return (int[]) valueArray.clone();
		}

		/**
		 * Unlike normalize, this rejects unknown input: fromParcel(3) throws
		 * IllegalStateException.
		 */
		public static int fromParcel(int code)
		{
			switch (code)
			{
			case 1:
				return FEEDBACK;
			case 2:
				return NETWORK;
			default:
				throw new IllegalStateException("Unknown EventCategory parcel value " + code);
			}
		}

		private static final int[] valueArray = { FEEDBACK, NETWORK };
	}

	public final FeedbackEventType type;
	public final int category;
	public final String description;

	/**
	 * Short form: only the time reaches EventBase, and description stays null.
	 */
	public FeedbackEvent(long time, FeedbackEventType type, int category)
	{
		super(time);
		this.type = type;
		this.category = category;
		this.description = null;
	}

	public FeedbackEvent(long systemTime, FeedbackEventType type, int category, Long reportedTime,
			LatLng geoLocation, boolean isUserPresent, String description)
	{
		super(systemTime, reportedTime, geoLocation, isUserPresent);
		this.type = type;
		this.category = category;
		this.description = description;
	}

	/**
	 * OtherEvent gets the bare prefix with no detail; a type with no case here throws
	 * RuntimeException.
	 */
	@Override
	public final String toString()
	{
		switch (type)
		{
		case DropCall:
			return "USER FEEDBACK: Drop call";
		case EchoInCall:
			return "USER FEEDBACK: Echo in call";
		case ImpossibleToHear:
			return "USER FEEDBACK: Impossible to hear";
		case ImpossibleToCall:
			return "USER FEEDBACK: Impossible to call";
		case SlowConnection:
			return "USER FEEDBACK: Slow connection";
		case ImpossibleToConnect:
			return "USER FEEDBACK: Impossible to connect";
		case DataConnectionDropped:
			return "USER FEEDBACK: Data connection dropped";
		case BadVideoQuality:
			return "USER FEEDBACK: Bad video quality";
		case OtherEvent:
			return "USER FEEDBACK";
		default:
			throw new RuntimeException("Unknown feedback event:" + type.name());
		}
	}
}

package ch.dorlevan.nxdroid.lib;

import ch.dorlevan.nxdroid.core.event.FeedbackEvent;
import ch.dorlevan.nxdroid.core.event.FeedbackEventType;
import ch.dorlevan.nxdroid.lib.util.TypeConverter;

import com.google.android.gms.maps.model.LatLng;

/**
 * A feedback of the user about the service (a dropped call, a slow connection ...) that
 * NxDroid.notifyUserEvent hands to the engine. value is the engine's event for it.
 */
public final class UserFeedback {
	public final FeedbackEvent value;

	/**
	 * @param type        what the user reports; null counts as OtherEvent
	 * @param description free text, may be null
	 * @param timeMillis  when it happened (wall clock), null for now
	 * @param location    where it happened, null when not known
	 * @param indoor      true when the user was indoors
	 */
	public UserFeedback(Types.UserFeedbackType type, String description, Long timeMillis, Location location, boolean indoor) {
		FeedbackEventType coreType = TypeConverter.toCoreFeedbackEvent(type);
		LatLng geoLocation = null;
		if (location != null && location.getLatitude() != null && location.getLongitude() != null) {
			geoLocation = new LatLng(location.getLatitude(), location.getLongitude());
		}
		this.value = new FeedbackEvent(System.currentTimeMillis(), coreType, categoryOf(type),
				timeMillis != null ? timeMillis : Long.valueOf(System.currentTimeMillis()), geoLocation, indoor, description);
	}

	/**
	 * Call troubles are voice feedback (EventCategory.FEEDBACK), connection troubles are data
	 * feedback (EventCategory.NETWORK), the inverse of TypeConverter.toUserFeedbackCategory.
	 */
	private static int categoryOf(Types.UserFeedbackType type) {
		if (type == null) {
			return 0;
		}
		switch (type) {
		case DropCall:
		case EchoInCall:
		case ImpossibleToHear:
		case ImpossibleToCall:
			return FeedbackEvent.EventCategory.FEEDBACK;
		case SlowConnection:
		case ImpossibleToConnect:
		case DataConnectionDropped:
		case BadVideoQuality:
			return FeedbackEvent.EventCategory.NETWORK;
		default:
			return 0;
		}
	}
}

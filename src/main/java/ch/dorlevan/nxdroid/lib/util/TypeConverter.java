/*
 * Translates values between the library's public Types enums and the core module's enums and int
 * codes, one static method per pairing, with no shared state. Each method guards null before its
 * switch, because switching on a null enum throws NullPointerException. What comes back for null
 * or unmatched input differs by method: toEventCode gives 0, toCoreCallDirection, the two
 * connectivity-test methods and toConnectivityTaskType give null, and the rest fall back to an
 * OtherEvent or Unknown constant. toCoreFeedbackEvent and toUserFeedbackType are mirror images, so
 * a feedback type survives a round trip unchanged.
 */
package ch.dorlevan.nxdroid.lib.util;

import ch.dorlevan.nxdroid.core.connectivity.ConnectivityError;
import ch.dorlevan.nxdroid.core.connectivity.ConnectivityWarning;
import ch.dorlevan.nxdroid.core.connectivity.CoreConnectivityTask;
import ch.dorlevan.nxdroid.core.event.FeedbackEventType;
import ch.dorlevan.nxdroid.core.event.FeedbackEvent;
import ch.dorlevan.nxdroid.core.model.CallDirection;
import ch.dorlevan.nxdroid.core.model.EventType;
import ch.dorlevan.nxdroid.lib.Types;

/**
 * Converts between the public library types and the core types.
 */
public final class TypeConverter {

	/**
	 * Maps a public event type to the core int code. The switch has no default, so any constant
	 * without a case, like null, leaves the result at 0.
	 */
	public static int toEventCode(Types.EventType eventType) {
		int result = 0;

		// Required: switching on a null enum would throw NullPointerException instead of returning
		// 0.
		if (eventType != null) {
			switch (eventType) {
			case BatteryDrainage: {
				result = EventType.BATTERY_DRAINAGE;
				break;
			}
			case HighTemperature: {
				result = EventType.HIGH_TEMPERATURE;
				break;
			}
			case LowRam: {
				result = EventType.LOW_RAM;
				break;
			}
			case LowRamOut: {
				result = EventType.LOW_RAM_OUT;
				break;
			}
			case PdpDrop: {
				result = EventType.PDP_DROP;
				break;
			}
			case PdpFail: {
				result = EventType.PDP_FAIL;
				break;
			}
			case CallDrop: {
				result = EventType.CALL_DROP;
				break;
			}
			case CallFail: {
				result = EventType.CALL_FAIL;
				break;
			}
			case LowStorageAvailable: {
				result = EventType.LOW_STORAGE_AVAILABLE;
				break;
			}
			case DataPlanLimit: {
				result = EventType.DATA_PLAN_LIMIT;
				break;
			}
			case DataPlanThresholdReached: {
				result = EventType.DATA_PLAN_THRESHOLD_REACHED;
				break;
			}
			}

		}

		// Callers must treat 0 as "no matching event", since both null and unmapped constants end
		// here with the initial value.
		return result;
	}

	/**
	 * Maps a public feedback type to the core one. Null becomes OtherEvent rather than null, so
	 * the caller always receives a usable constant.
	 */
	public static FeedbackEventType toCoreFeedbackEvent(Types.UserFeedbackType eventType) {
		FeedbackEventType result;

		if (eventType == null) {
			result = FeedbackEventType.OtherEvent;
		} else {
			switch (eventType) {
			case DropCall: {
				result = FeedbackEventType.DropCall;
				break;
			}
			case EchoInCall: {
				result = FeedbackEventType.EchoInCall;
				break;
			}
			case ImpossibleToHear: {
				result = FeedbackEventType.ImpossibleToHear;
				break;
			}
			case ImpossibleToCall: {
				result = FeedbackEventType.ImpossibleToCall;
				break;
			}
			case SlowConnection: {
				result = FeedbackEventType.SlowConnection;
				break;
			}
			case ImpossibleToConnect: {
				result = FeedbackEventType.ImpossibleToConnect;
				break;
			}
			case DataConnectionDropped: {
				result = FeedbackEventType.DataConnectionDropped;
				break;
			}
			case BadVideoQuality: {
				result = FeedbackEventType.BadVideoQuality;
				break;
			}
			// This empty case has no break, so OtherEvent falls through to default and gets the
			// same result as any unlisted constant.
			case OtherEvent: {
			}
			default:
				result = FeedbackEventType.OtherEvent;
			}
		}

		return result;
	}

	/**
	 * Unlike the feedback converters, null maps to null here, so the caller must handle a missing
	 * direction itself.
	 */
	public static CallDirection toCoreCallDirection(Types.CallDirection callDirection) {
		CallDirection result;

		if (callDirection == null) {
			result = null;
		} else {
			switch (callDirection) {
			case Moc:
				result = CallDirection.Moc;
				break;
			// Every value other than Moc becomes Mtc. A third public constant, if one were added,
			// would therefore silently map to Mtc.
			default:
				result = CallDirection.Mtc;
				break;
			}
		}

		return result;
	}

	/**
	 * Maps a core connectivity error to its public counterpart. Null input, and any constant
	 * without a case (there is no default), both yield null.
	 */
	public static Types.ConnectivityTestError toConnectivityTestError(ConnectivityError error) {
		Types.ConnectivityTestError result = null;

		if (error != null) {
			switch (error) {
			case ErrorAirplaneMode:
				result = Types.ConnectivityTestError.ErrorAirplaneMode;
				break;
			case ErrorDataDisabled:
				result = Types.ConnectivityTestError.ErrorDataDisabled;
				break;
			case ErrorEmergencyOnly:
				result = Types.ConnectivityTestError.ErrorEmergencyOnly;
				break;
			case ErrorNoIpAllocated:
				result = Types.ConnectivityTestError.ErrorNoIpAllocated;
				break;
			case ErrorNoNetOperatorName:
				result = Types.ConnectivityTestError.ErrorNoNetOperatorName;
				break;
			case ErrorNoService:
				result = Types.ConnectivityTestError.ErrorNoService;
				break;
			case ErrorNoSim:
				result = Types.ConnectivityTestError.ErrorNoSim;
				break;
			case ErrorSimLocked:
				result = Types.ConnectivityTestError.ErrorSimLocked;
				break;
			case ErrorSimPinRequired:
				result = Types.ConnectivityTestError.ErrorSimPinRequired;
				break;
			case ErrorSimPukRequired:
				result = Types.ConnectivityTestError.ErrorSimPukRequired;
				break;
			case ErrorSimStatusUnknown:
				result = Types.ConnectivityTestError.ErrorSimStatusUnknown;
				break;
			case ErrorDataTransfer:
				result = Types.ConnectivityTestError.ErrorDataTransfer;
				break;
			case ErrorPdpDrop:
				result = Types.ConnectivityTestError.ErrorPdpDrop;
				break;
			case ErrorPdpFail:
				result = Types.ConnectivityTestError.ErrorPdpFail;
				break;
			case ErrorNoConnectivity:
				result = Types.ConnectivityTestError.ErrorNoConnectivity;
				break;
			// The names differ between the two enums here (ErrorNoWifiEstablish versus
			// ErrorNoWifiEstablished), so a name-based lookup such as valueOf would fail and the
			// explicit case is needed.
			case ErrorNoWifiEstablish:
				result = Types.ConnectivityTestError.ErrorNoWifiEstablished;
				break;
			case ErrorNoWifiSSIDDetected:
				result = Types.ConnectivityTestError.ErrorNoWifiSSIDDetected;
				break;
			case ErrorNoDataTechnologyDetected:
				result = Types.ConnectivityTestError.ErrorNoDataTechnologyDetected;
				break;
			}
		}

		return result;
	}

	/**
	 * Same shape as the error converter: null or an unlisted warning yields null, because result
	 * starts as null and there is no default.
	 */
	public static Types.ConnectivityTestWarning toConnectivityTestWarning(ConnectivityWarning warningType) {
		Types.ConnectivityTestWarning result = null;

		if (warningType != null) {
			switch (warningType) {
			case Warning2gDetected:
				result = Types.ConnectivityTestWarning.Warning2gDetected;
				break;
			case WarningDataRoamingDetected:
				result = Types.ConnectivityTestWarning.WarningDataRoamingDetected;
				break;
			case WarningNoApnDetected:
				result = Types.ConnectivityTestWarning.WarningNoApnDetected;
				break;
			case WarningPoorCoverage:
				result = Types.ConnectivityTestWarning.WarningPoorCoverage;
				break;
			case WarningTetheringEnabled:
				result = Types.ConnectivityTestWarning.WarningTetheringEnabled;
				break;
			case WarningVpnDetected:
				result = Types.ConnectivityTestWarning.WarningVpnDetected;
				break;
			// Names differ on these pairs (RATchanged versus RATChanged, WifiHotSpotDetected
			// versus WifiHotSpot), so each must stay an explicit case.
			case WarningRATchanged:
				result = Types.ConnectivityTestWarning.WarningRATChanged;
				break;
			case WarningWifiHotSpotDetected:
				result = Types.ConnectivityTestWarning.WarningWifiHotSpot;
				break;
			case WarningDataRoamingDisabled:
				result = Types.ConnectivityTestWarning.WarningDataRoamingDisabled;
				break;
			case WarningNetworkSelectionManual:
				result = Types.ConnectivityTestWarning.WarningNetworkSelectionManual;
				break;
			}
		}

		return result;
	}

	/**
	 * Null and any core type other than Mobile or Wifi both collapse to Unknown, so the result is
	 * never null.
	 */
	public static Types.ConnectivityType toConnectivityType(ch.dorlevan.nxdroid.core.model.ConnectivityType connectivity) {
		Types.ConnectivityType result;

		if (connectivity == null) {
			result = Types.ConnectivityType.Unknown;
		} else {
			switch (connectivity) {
			case Mobile:
				result = Types.ConnectivityType.Mobile;
				break;
			case Wifi:
				result = Types.ConnectivityType.Wifi;
				break;
			default:
				result = Types.ConnectivityType.Unknown;
				break;
			}
		}

		return result;
	}

	// The category is one of the UserFeedback.EventCategory codes; 0 means none.
	public static Types.UserFeedbackCategory toUserFeedbackCategory(int category) {
		Types.UserFeedbackCategory result;

		// The zero test runs before the switch, so 0 yields Unknown whatever values the category
		// constants hold.
		if (category == 0) {
			result = Types.UserFeedbackCategory.Unknown;
		} else {
			// NETWORK maps to Data and FEEDBACK to Voice. Any other nonzero code, for example an
			// unrecognised category, falls to default and yields Unknown.
			switch (category) {
			case FeedbackEvent.EventCategory.NETWORK:
				result = Types.UserFeedbackCategory.Data;
				break;
			case FeedbackEvent.EventCategory.FEEDBACK:
				result = Types.UserFeedbackCategory.Voice;
				break;
			default:
				result = Types.UserFeedbackCategory.Unknown;
				break;
			}
		}

		return result;
	}

	/**
	 * Inverse of toCoreFeedbackEvent. A core DropCall, for example, becomes the public DropCall,
	 * and converting that back gives the core DropCall again.
	 */
	public static Types.UserFeedbackType toUserFeedbackType(ch.dorlevan.nxdroid.core.event.FeedbackEventType eventType) {
		Types.UserFeedbackType result;

		if (eventType == null) {
			result = Types.UserFeedbackType.OtherEvent;
		} else {
			switch (eventType) {
			case DropCall: {
				result = Types.UserFeedbackType.DropCall;
				break;
			}
			case EchoInCall: {
				result = Types.UserFeedbackType.EchoInCall;
				break;
			}
			case ImpossibleToHear: {
				result = Types.UserFeedbackType.ImpossibleToHear;
				break;
			}
			case ImpossibleToCall: {
				result = Types.UserFeedbackType.ImpossibleToCall;
				break;
			}
			case SlowConnection: {
				result = Types.UserFeedbackType.SlowConnection;
				break;
			}
			case ImpossibleToConnect: {
				result = Types.UserFeedbackType.ImpossibleToConnect;
				break;
			}
			case DataConnectionDropped: {
				result = Types.UserFeedbackType.DataConnectionDropped;
				break;
			}
			case BadVideoQuality: {
				result = Types.UserFeedbackType.BadVideoQuality;
				break;
			}
			// Empty and without break, like the matching case in toCoreFeedbackEvent, so
			// OtherEvent shares the default branch.
			case OtherEvent: {
			}
			default:
				result = Types.UserFeedbackType.OtherEvent;
			}
		}

		return result;
	}

	// The reason is one of the CoreConnectivityTask codes; 0 means none.
	public static Types.ConnectivityTaskType toConnectivityTaskType(int reason) {
		// Starting at null means both a 0 reason and an unrecognised code return null, so the
		// caller cannot tell the two cases apart.
		Types.ConnectivityTaskType result = null;

		if (reason != 0) {
			switch (reason) {
			case CoreConnectivityTask.NETWORK_AVAILABILITY:
				result = Types.ConnectivityTaskType.NetworkAvailability;
				break;
			case CoreConnectivityTask.DATA_TRANSFER:
				result = Types.ConnectivityTaskType.DataTransfer;
				break;
			case CoreConnectivityTask.MOBILE_SETTINGS:
				result = Types.ConnectivityTaskType.MobileSettings;
				break;
			case CoreConnectivityTask.SIGNAL_LEVEL:
				result = Types.ConnectivityTaskType.SignalLevel;
				break;
			// Unknown reason codes leave result null rather than throwing.
			default:
				break;
			}
		}

		return result;
	}

}

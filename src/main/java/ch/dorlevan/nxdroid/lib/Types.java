package ch.dorlevan.nxdroid.lib;

/**
 * The public value types of the library. The engine's own types are turned into these by
 * lib.util.TypeConverter and the report classes.
 */
public final class Types {

	private Types() {
	}

	/** The bearer of a connection. Unknown stands for any other or no bearer. */
	public enum ConnectivityType {
		Mobile, Wifi, Unknown
	}

	/** The steps of a connectivity test. */
	public enum ConnectivityTaskType {
		NetworkAvailability, DataTransfer, MobileSettings, SignalLevel
	}

	/** The errors that a connectivity test reports. */
	public enum ConnectivityTestError {
		ErrorAirplaneMode, ErrorDataDisabled, ErrorEmergencyOnly, ErrorNoIpAllocated, ErrorNoNetOperatorName,
		ErrorNoService, ErrorNoSim, ErrorSimLocked, ErrorSimPinRequired, ErrorSimPukRequired, ErrorSimStatusUnknown,
		ErrorDataTransfer, ErrorPdpDrop, ErrorPdpFail, ErrorNoConnectivity, ErrorNoWifiEstablished,
		ErrorNoWifiSSIDDetected, ErrorNoDataTechnologyDetected
	}

	/** The warnings that a connectivity test reports. */
	public enum ConnectivityTestWarning {
		Warning2gDetected, WarningDataRoamingDetected, WarningNoApnDetected, WarningPoorCoverage,
		WarningTetheringEnabled, WarningVpnDetected, WarningRATChanged, WarningWifiHotSpot,
		WarningDataRoamingDisabled, WarningNetworkSelectionManual
	}

	/** How a call was set up. */
	public enum CallAccessStatus {
		Ok, UnknownError, Fail, UserAbort, CancelAfterNoAlerting, BBusy, IncomingMissed, IncomingRejected,
		AccessTimeout, JobDurationExceeded, NoService
	}

	/** How a call that was set up ended. */
	public enum RetainabilityStatus {
		Ok, UnknownError, Drop, CancelledUser, NoAnswer, BReject, TaskTimeout, JobDurationExceeded
	}

	/** Mobile originated (Moc) or terminated (Mtc) call. */
	public enum CallDirection {
		Moc, Mtc, Unknown
	}

	/** How a cycle of a test job ended. */
	public enum CycleStatus {
		Ok, UnknownError, JobDurationExceeded, CancelledUser
	}

	/** The data technology of a connection. */
	public enum DataTechnology {
		Gprs, Edge, UmtsR99, Hsdpa, Hsupa, HspaPlus, Wifi, HspaDC, Lte, None, Unknown
	}

	/** The device events that the engine reports. */
	public enum EventType {
		BatteryDrainage, HighTemperature, LowRam, LowRamOut, PdpDrop, PdpFail, CallDrop, CallFail,
		LowStorageAvailable, DataPlanLimit, DataPlanThresholdReached, Unknown
	}

	/**
	 * The answer of the measurement server to the last request. The codes are HTTP status codes;
	 * the server's own refusals use codes of the 44x range (ServerSync treats 442 as a queue status
	 * and 447 as a blacklisted client). No answer at all is code 0.
	 */
	public enum HttpResponse {
		ResponseOk(200),
		ResponseInvalidRequest(400),
		ResponseUnauthorized(401),
		ResponseNotFound(404),
		ResponseInvalidXml(440),
		ResponseInvalidInstallId(441),
		ResponseTooManyRegisteredUsers(443),
		ResponseUserProfileIncompatiblity(444),
		ResponseMissingMessages(445),
		ResponseInvalidAccessToCompany(446),
		ResponseUserBlacklisted(447),
		ResponseUnsupportedDevice(448),
		ResponseUnsupportedOperator(449),
		ResponseInternalServerException(500),
		ResponseServerTemporarilyUnavailable(503),
		ResponseServerNotAvailable(0),
		ResponseUnknown(-1);

		private final int code;

		HttpResponse(int code) {
			this.code = code;
		}

		public int getValue() {
			return code;
		}

		/** Any code without a constant of its own gives ResponseUnknown. */
		public static HttpResponse fromCode(int code) {
			for (HttpResponse response : values()) {
				if (response.code == code) {
					return response;
				}
			}
			return ResponseUnknown;
		}
	}

	/** The direction of a transfer. */
	public enum NetDirection {
		Download, Upload, Unknown
	}

	/** The heat map layers that NxDroid.setOverlay draws. */
	public enum OverlayType {
		Local2g, Local3g, Local4g, LocalAggregated, Global2g, Global3g, Global4g, GlobalAggregated
	}

	/** What the persistent notification shows. */
	public enum PersistentNotificationType {
		None, DataPlanUsage
	}

	/** The radio generation; All stands for every generation together. */
	public enum RadioAccessTechnology {
		_2g, _3g, _4g, None, Unknown, All
	}

	/** Traffic at home (Disabled), in roaming (Enabled) or both (All). */
	public enum RoamingStatus {
		All, Enabled, Disabled
	}

	/** The kinds of test tasks. */
	public enum TaskType {
		Ftp, Ping, Http, HttpStreams, Browsing, MocCall, MtcCall, VideoStreaming, SmsA, Udp, Unknown
	}

	/** The group of a user feedback. */
	public enum UserFeedbackCategory {
		Data, Voice, Unknown
	}

	/** The kinds of user feedback. */
	public enum UserFeedbackType {
		DropCall, EchoInCall, ImpossibleToHear, ImpossibleToCall, SlowConnection, ImpossibleToConnect,
		DataConnectionDropped, BadVideoQuality, OtherEvent
	}
}

package ch.dorlevan.nxdroid.core.connectivity;

/**
 * Blocking problems found by the checks. ConnectivityTest stops after the first check that reports
 * any of these.
 */
public enum ConnectivityError {

	// Error

	/** Emergency Call only. */
	ErrorEmergencyOnly,

	/** No Service. */
	ErrorNoService,

	/** SIM missing. */
	ErrorNoSim,

	/** SIM locked. */
	ErrorSimLocked,

	/** SIM state unknown. */
	ErrorSimStatusUnknown,

	/** SIM PIN required. */
	ErrorSimPinRequired,

	/** SIM PUK required. */
	ErrorSimPukRequired,

	/* Mobile data disabled */
	ErrorDataDisabled,

	/** Airplane Mode. */
	ErrorAirplaneMode,

	/** No IP address. */
	ErrorNoIpAllocated,

	/** No Operator. */
	ErrorNoNetOperatorName,

	/** No data transfer. */
	ErrorDataTransfer,

	/** PDP drop. */
	ErrorPdpDrop,

	/** PDP fail. */
	ErrorPdpFail,

	/** No Internet connectivity. */
	ErrorNoConnectivity,

	/** Wifi connection not established. */
	ErrorNoWifiEstablish,

	/** No Wifi SSID detection. */
	ErrorNoWifiSSIDDetected,

	/** No Data Technology Detection */
	ErrorNoDataTechnologyDetected;

}

package ch.dorlevan.nxdroid.core.connectivity;

/**
 * Unlike errors, warnings are only published with the task result and never stop the test run.
 */
public enum ConnectivityWarning {

	// Warnings (Warning circumstances that does not prevent data connectivity)

	Warning2gDetected,

	WarningVpnDetected,

	WarningTetheringEnabled,

	/** Data roaming enabled while roaming. */
	WarningDataRoamingDetected,

	/** Rat changed. */
	WarningRATchanged,

	WarningWifiHotSpotDetected,

	WarningNoApnDetected,

	WarningPoorCoverage,

	WarningDataRoamingDisabled,

	WarningNetworkSelectionManual;

}

/*
 * Lists the system-level occurrences recorded as general events and gives each one a fixed
 * uppercase log label through toString.
 */
package ch.dorlevan.nxdroid.core.event;

public enum GeneralEventType
{
	SetPreferredNetworkType,
	SystemShutdown,
	SystemStart,
	BackgroundMonitoringEnabled,
	BackgroundMonitoringDisabled,
	BatteryLow,
	OperatorNotSupported,
	SystemShutdownHard,
	ProcessKilled,
	UpgradeVersion,
	UserProfileChange,
	MemoryLow,
	BatteryDrainage,
	FirmwareChanged,
	OsChanged,
	ApnChanged,
	DataEnabled,
	DataDisabled,
	TetheringEnabled,
	TetheringDisabled,
	RoamingActivated,
	RoamingDeactivated,
	SimStatusChanged,
	ApplicationUpdated,
	ApplicationInstalled,
	VpnActivated,
	VpnDeactivated,
	HighTemperatureStarted,
	HighTemperatureFinished,
	ApplicationUninstalled,
	SessionEnd,
	LowAvailableStorage,
	DataPlanLimitReached,
	DataPlanThresholdReached,
	/**
	 * Its label is MEMORY WARNING OUT, which pairs it with MemoryLow (MEMORY WARNING IN) as the
	 * end of the same low-memory state.
	 */
	MemoryLowOut;

	/**
	 * Labels do not always follow the constant names: UpgradeVersion becomes NXDROID VERSION
	 * UPGRADE, FirmwareChanged and OsChanged say UPDATED, and UserProfileChange says CHANGED. Case
	 * order here differs from declaration order, so a new constant has to be looked up by name.
	 */
	@Override
	public final String toString()
	{
		switch (this)
		{
		case SetPreferredNetworkType:
			return "SET PREFERRED NETWORK TYPE";
		case SystemShutdown:
			return "SYSTEM SHUTDOWN";
		case SystemStart:
			return "SYSTEM START";
		case BatteryLow:
			return "BATTERY LOW";
		case BackgroundMonitoringEnabled:
			return "BACKGROUND MONITORING ENABLED";
		case BackgroundMonitoringDisabled:
			return "BACKGROUND MONITORING DISABLED";
		case SystemShutdownHard:
			return "SYSTEM SHUTDOWN HARD";
		case ProcessKilled:
			return "PROCESS KILLED";
		case UpgradeVersion:
			return "NXDROID VERSION UPGRADE";
		case OperatorNotSupported:
			return "OPERATOR NOT SUPPORTED";
		case UserProfileChange:
			return "USER PROFILE CHANGED";
		case MemoryLow:
			return "MEMORY WARNING IN";
		case BatteryDrainage:
			return "BATTERY DRAINAGE";
		case FirmwareChanged:
			return "FIRMWARE UPDATED";
		case OsChanged:
			return "OPERATING SYSTEM UPDATED";
		case ApnChanged:
			return "APN CHANGED";
		case DataEnabled:
			return "DATA ENABLED";
		case DataDisabled:
			return "DATA DISABLED";
		case TetheringEnabled:
			return "TETHERING ENABLED";
		case TetheringDisabled:
			return "TETHERING DISABLED";
		case RoamingActivated:
			return "ROAMING ACTIVATED";
		case RoamingDeactivated:
			return "ROAMING DEACTIVATED";
		case SimStatusChanged:
			return "SIM STATUS CHANGED";
		case ApplicationUpdated:
			return "APPLICATION UPDATED";
		case ApplicationInstalled:
			return "APPLICATION INSTALLED";
		case HighTemperatureStarted:
			return "HIGH TEMPERATURE STATE STARTED";
		case HighTemperatureFinished:
			return "HIGH TEMPERATURE STATE FINISHED";
		case VpnActivated:
			return "VPN ACTIVATED";
		case VpnDeactivated:
			return "VPN DEACTIVATED";
		case ApplicationUninstalled:
			return "APPLICATION UNINSTALLED";
		case SessionEnd:
			// This is the only label that uses an underscore instead of a space.
			return "SESSION_END";
		case LowAvailableStorage:
			return "LOW AVAILABLE STORAGE";
		// The limit and threshold labels leave out the word REACHED.
		case DataPlanLimitReached:
			return "DATA PLAN LIMIT";
		case DataPlanThresholdReached:
			return "DATA PLAN THRESHOLD";
		case MemoryLowOut:
			return "MEMORY WARNING OUT";
		// Every declared constant has a case, so this throws only for a constant that has no label
		// here.
		default:
			throw new RuntimeException("Unknown system event:" + name());
		}
	}
}

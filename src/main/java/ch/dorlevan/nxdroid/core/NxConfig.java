/*
 * Holds the app-wide settings as public static, non-final fields: server, service, UI, debug,
 * signal thresholds and version strings. Any code can reassign them at runtime, and every later
 * read sees the new value. debugLevelToString turns a debug level number into its label.
 */
package ch.dorlevan.nxdroid.core;

public class NxConfig {

	// Core
	public static String ServerEndPoint = "https://qoe-server.example/esb";
	public static int ServerCompanyId = 228;
	public static int  UserIdMethod = 0;
	public static boolean EnableCrashMonitoring = false;
	public static boolean UseSuperUserWhenNeeded = false;
	public static boolean TriggersEnabledOnPassiveByDefault = false;
	public static boolean QoS_Allowed = true;
	public static boolean QoE_Allowed = true;
	public static String expirationDate = "";

	public static boolean StartServiceWithForegroundPriority = true;
	// service
	public static int cancelAfterNoAlerting = 5000;
	public static boolean useTriggerPreconditions = false;

	public static boolean zipFilesUnderWifi = false;
	
	public static int hoursPerPassivePart = 12;

	// UI
	public static String samsungProviderURL = "https://play.google.com/store/apps/details?id=ch.dorlevan.nxdroid.universal";
	
	public static boolean wallAPIEnabled = true;

	/**
	 * 96 hours is 4 days.
	 */
	public static long NotifyAPI23PermissionsHours = 96;
	
	public static String AppKillersJSONUrl = "http://config-bucket.example/config/task_killers/taskKillersv2.json";

	/**
	 * Where the configuration code entered at first start is looked up: the code and ".json" are appended.
	 */
	public static String ConfigCodeLookupUrl = "https://s3-eu-west-1.amazonaws.com/sdk-config.example/config/";

	/**
	 * The page the connectivity test and RAT forcing fetch to prove that data flows.
	 */
	public static String InternetCheckUrl = "http://www.google.com";

	public static boolean EasyTaxiMode = false;

	// Debug Mode
	public static boolean IsDebugBuild = false;
	public static int DebugLevel = 2;  // 0 = "QA", 1 = "Silent", 2 = "EndUser", 3 = "None"
	public static int Verbosity = 0;
	
	/**
	 * 172800 seconds is 48 hours, i.e. 2 days.
	 */
	public static long SendDebugLogDuringSeconds = 172800;
	public static boolean DebugProfileActivated = false;
	public static boolean ShowServerErrorDescription = false;

	public static boolean displayGpsWarning = false;
	
	public static boolean enableNotificationsByDefault = true;
	public static boolean operatorDataPlanCountsUpload = true;
	public static boolean hideTechnologyTabOnMyNetwork = false;
	
	public static boolean showNxDroidTraffic = false;

	public static boolean hideAllMapViews = false;

	public static int connectivityTestRSSIThreshold = -80;
	public static int connectivityTestRXLEVThreshold = -95;
	public static int connectivityTestRSCPThreshold = -100;
	public static int connectivityTestRSRPThreshold = -100;

	/**
	 * The green threshold of -75 lies above the red threshold of -110.
	 */
	public static int HeatMapGreenThreshold = -75;
	public static int HeatMapRedThreshold = -110;

	public static boolean UseHeaderEnrichment = false;

	// Release versions
	public static String appVersion = "6.5";
	public static String revisionVersion = "6";
	public static String versionTag = "";
	public static String buildVersion = "1";
	
	public static String multiSdkRuleGreater = "";
	public static String multiSdkRuleLesser = "";

	/**
	 * Maps 0 to 3 to the labels listed at DebugLevel. Any other number is formatted into the
	 * result, so 5 gives "Unknown(5)" and -1 gives "Unknown(-1)".
	 */
	public static String debugLevelToString(int level) {
		String result;
		switch (level)
		{
		case 0:
			result ="QA";
			break;
		case 1:
			result ="Silent";
			break;
		case 2:
			result ="EndUser";
			break;
		case 3:
			result ="None";
			break;
		default :
			result = String.format("Unknown(%d)", level);
			break;
		}
		return result;
	}
}

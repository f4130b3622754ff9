/*
 * Build flavors of the app. getServiceName gives "nxdroid" for the passive flavor and
 * "nxdroidPlus" for both Plus flavors.
 */
package ch.dorlevan.nxdroid.core;

public enum AppFlavor {

	NxDroidPassive, 		// 0
	NxDroidPlus, 			// 1
	NxDroidPlusDebug; 	// 2

	public final String getServiceName() {
		String result;
		switch (this) {
		case NxDroidPassive:
			result = "nxdroid";
			break;
		case NxDroidPlus:
			result = "nxdroidPlus";
			break;
		case NxDroidPlusDebug:
			result = "nxdroidPlus";
			break;
		default:
			result = "nxdroid";
			break;
		}
		return result;
	}
}

/*
 * Lists the four changes NetworkEvent can label: Wi-Fi connectivity on or off, and roaming
 * attached or detached.
 */
package ch.dorlevan.nxdroid.core.event;

public enum NetworkEventType
{
	WifiConnectivityOn,
	WifiConnectivityOff,
	RoamingAttached,
	RoamingDetached
}

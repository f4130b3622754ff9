/*
 * Lists the service and radio power states that ServiceEvent turns into log labels.
 */
package ch.dorlevan.nxdroid.core.event;

public enum ServiceState2
{
	RetrievedService,
	NoService,
	EmergencyOnly,
	RadioPowerOff,
	RadioPowerOn
}

package ch.dorlevan.nxdroid.core.event;

/** Indicates how the connectivity state has changed. */
public enum PdpEventType
{
	Connecting,
	WaitingStatus,
	Connected,
	Drop,
	Fail
}

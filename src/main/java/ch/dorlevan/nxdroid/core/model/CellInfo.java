package ch.dorlevan.nxdroid.core.model;

/**
 * Plain holder; any field not filled stays null.
 */
public final class CellInfo {
	public String operatorName;
	public String networkName;
	public String countryCode;
	public Integer rssi;
	public Integer bitErrorRate;
	public Integer signalStrength;
	public String imei;
	public String iccid;
	public Integer cellId;
	public Integer lac;
}

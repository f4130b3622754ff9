/*
 * Plain holder of strings and boxed integers with no logic, so every field stays null until a
 * caller assigns it.
 */
package ch.dorlevan.nxdroid.core.model;

public final class CellInfo {
	public String serverGmtTimestamp;
	public String userProfileUrl;
	public String clientId;
	public Integer licenseData;
	public Integer licenseName;
	public Integer expectedPacketId;
	public String esHostingWsUrl;
	public String esProcessWsUrl;
	public Integer serverTimezoneOffset;
	public Integer securedPacketId;
}

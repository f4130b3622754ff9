// Stand-in for the measurement server (which dispatches test jobs to devices and is not rebuilt): one installation
// registered through installationValidator, with the packet queue position the server keeps for it.
package stub.server;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Installation {
	public final int companyId;
	public final String userId;
	public final String installId;
	/** The client id the stand-in gave this installation. */
	public final String clientId;
	/** Time of the first registration, in ms. */
	public final long registeredAt;

	/** Fields of the latest registration request (imsi, installationId, model, manufacturer, mcc/mnc, license). */
	private Map<String, String> fields;
	/** The Platform header of the latest registration request. */
	private String platform;
	private int validations;

	/** The next packet id the queue takes, and the last packet id secured in the store. */
	int expectedPacketId = 1;
	int securedPacketId = 0;
	boolean blacklisted;

	Installation(int companyId, String userId, String installId, String clientId, long registeredAt) {
		this.companyId = companyId;
		this.userId = userId;
		this.installId = installId;
		this.clientId = clientId;
		this.registeredAt = registeredAt;
	}

	synchronized void validated(Map<String, String> requestFields, String requestPlatform) {
		this.fields = new LinkedHashMap<String, String>(requestFields);
		this.platform = requestPlatform;
		this.validations++;
	}

	public synchronized Map<String, String> getFields() {
		return Collections.unmodifiableMap(new LinkedHashMap<String, String>(fields));
	}

	public synchronized String getField(String id) {
		return fields.get(id);
	}

	public synchronized String getPlatform() {
		return platform;
	}

	/** How often this installation called installationValidator. */
	public synchronized int getValidations() {
		return validations;
	}

	public synchronized int getExpectedPacketId() {
		return expectedPacketId;
	}

	public synchronized int getSecuredPacketId() {
		return securedPacketId;
	}

	public synchronized boolean isBlacklisted() {
		return blacklisted;
	}

	@Override
	public synchronized String toString() {
		return "Installation[" + companyId + "/" + userId + "/" + installId + ", client " + clientId
				+ ", expected " + expectedPacketId + ", secured " + securedPacketId + (blacklisted ? ", blacklisted" : "") + "]";
	}
}

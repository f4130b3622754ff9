// Stand-in for the measurement server (which dispatches test jobs to devices and is not rebuilt): one log packet an
// installation put on its queue (POST .../queue/...), with the zip uploaded for it when the packet was recoverable.
package stub.server;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Packet {
	public final String installId;
	public final String userId;
	public final int packetId;
	/** True when the app says the data was uploaded; false when it tells the packet won't be sent. */
	public final boolean recoverable;
	public final String version;
	public final String sessionType;
	public final String license;
	public final String sessionTrigger;
	public final String partTrigger;
	public final long queuedAt;
	/** The zip uploaded before this notification, or null. */
	public final Upload zip;
	private final Map<String, String> fields;

	Packet(String installId, String userId, Map<String, String> fields, Upload zip, long queuedAt) {
		this.installId = installId;
		this.userId = userId;
		this.fields = new LinkedHashMap<String, String>(fields);
		this.packetId = Integer.parseInt(fields.get("packet_id").trim());
		this.recoverable = Boolean.parseBoolean(trim(fields.get("recoverable")));
		this.version = fields.get("version");
		this.sessionType = fields.get("sessionType");
		this.license = fields.get("license");
		this.sessionTrigger = fields.get("sessionTrigger");
		this.partTrigger = fields.get("partTrigger");
		this.zip = zip;
		this.queuedAt = queuedAt;
	}

	private static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/** Every field of the notification as sent. */
	public Map<String, String> getFields() {
		return Collections.unmodifiableMap(fields);
	}

	/** True when the session type or trigger names the given kind (e.g. "Feedback", "Sms", "Manual"), ignoring case. */
	public boolean isOfType(String type) {
		return type.equalsIgnoreCase(trim(sessionType)) || type.equalsIgnoreCase(trim(sessionTrigger));
	}

	@Override
	public String toString() {
		return "Packet[" + installId + " #" + packetId + ", " + sessionType + "/" + license + "/" + partTrigger
				+ (recoverable ? ", uploaded" : ", not recoverable") + (zip != null ? ", zip " + zip.size + " bytes" : "") + "]";
	}
}

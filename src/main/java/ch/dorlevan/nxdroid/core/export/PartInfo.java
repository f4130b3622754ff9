package ch.dorlevan.nxdroid.core.export;

import ch.dorlevan.nxdroid.core.persistence.entities.SessionPart;

/**
 * One part of a session as it is written into a log packet: which session and part, the packet id
 * it goes into, the part's bounds in seconds elapsed since the session start, and the session's
 * start as epoch milliseconds (offset), which turns those seconds into timestamps.
 */
public final class PartInfo {
	public final SessionPart part;
	public final int sessionId;
	public final int partId;
	public final int packetId;
	public final int startSec;
	public final int endSec;
	public final long offset;

	public PartInfo(SessionPart part, int packetId, long offset) {
		this.part = part;
		this.sessionId = part.getSessionId() != null ? part.getSessionId() : 0;
		this.partId = part.getPartId() != null ? part.getPartId() : 0;
		this.packetId = packetId;
		this.startSec = part.getStartSec() != null ? part.getStartSec() : 0;
		this.endSec = part.getEndSec() != null ? part.getEndSec() : Integer.MAX_VALUE;
		this.offset = offset;
	}
}

/*
 * Exports one session part into a zip archive by calling the inherited writers in a fixed order.
 * Besides the state tables, it writes the ping, UDP, FTP, HTTP, browsing, call test and video
 * streaming results, the A variant of the SMS export, and location, calls and events. Only the
 * debug log is appended under the debug gate, and a log line with the session and part ids ends
 * the export.
 */
package ch.dorlevan.nxdroid.core.logging;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.persistence.entities.LogPacket;
import ch.dorlevan.nxdroid.core.export.LogWriterAgent;
import ch.dorlevan.nxdroid.core.export.PartInfo;
import ch.dorlevan.persistence.sqlite.Database;
import ch.dorlevan.util.Strings;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

public final class PersistedLogWriter extends LogWriterAgent {

	@Override
	public final void writePart(Database db, ZipOutputStream zipOutputStream, PartInfo pi) throws IOException {
		writeNxRayCsv(db, zipOutputStream, pi);
		writeActivityCsv(db, zipOutputStream, pi);
		writeOperatorCsv(db, zipOutputStream, pi);
		writeDeviceCsv(db, zipOutputStream, pi);
		writeOsCsv(db, zipOutputStream, pi);
		writeSystemCsv(db, zipOutputStream, pi);
		writeMobileCsv(db, zipOutputStream, pi);
		writeSessionCsv(db, zipOutputStream, pi);
		writeRadioCsv(db, zipOutputStream, pi);
		writeIpCsv(db, zipOutputStream, pi);
		writePingCsv(db, zipOutputStream, pi);
		writeUdp(db, zipOutputStream, pi);
		writeFtpCsv(db, zipOutputStream, pi);
		writeHttpTransferCsv(db, zipOutputStream, pi);
		writeHttpStreamsCsv(db, zipOutputStream, pi);
		writeWebBrowsingCsv(db, zipOutputStream, pi);
		writeCallTestCsv(db, zipOutputStream, pi);
		writeVideoStreaming(db, zipOutputStream, pi);
		writeSmsA(db, zipOutputStream, pi);
		writeLocation(db, zipOutputStream, pi);
		writeLocationSummary(db, zipOutputStream, pi);
		writeCallsCsv(db, zipOutputStream, pi);
		writeEventsCsv(db, zipOutputStream, pi);

		// Debug level 0 or 1, or the debug-logs switch, appends the debug log. Level 2 with the
		// switch off adds nothing more.
		if (SettingsStore.getDebugLogLevel() == 0
				|| SettingsStore.getDebugLogLevel() == 1
				|| SettingsStore.getDebugLogs()) {
			appendDebugLog(zipOutputStream, pi);
		}

		// This line runs only after every writer has returned without an IOException.
		NxCore.getInstance().appContext.logger.log(Strings.format("Writed log packet to disk. Session: %d. Part: %d", pi.sessionId, pi.partId));
	}
}

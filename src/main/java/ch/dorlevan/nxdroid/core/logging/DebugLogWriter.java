/*
 * Exports one part of a session into a zip archive. It calls the inherited writers in a fixed
 * order, and each reads from db and adds entries to the same zip stream for the session and part
 * in pi. Raw debug, diagnostic and pcap logs are added only when debug logging allows it. A log
 * line with the session and part ids comes last.
 */
package ch.dorlevan.nxdroid.core.logging;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.persistence.entities.LogPacket;
import ch.dorlevan.nxdroid.core.export.LogWriterAgent;
import ch.dorlevan.nxdroid.core.export.PartInfo;
import ch.dorlevan.persistence.sqlite.Database;
import ch.dorlevan.util.Strings;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

public final class DebugLogWriter extends LogWriterAgent {

	@Override
	public final void writePart(Database db, ZipOutputStream zipOutputStream, PartInfo pi) throws IOException {
		writeNxRayCsv(db, zipOutputStream, pi);

		writeActivityPlusCsv(db, zipOutputStream, pi);

		// Debug builds use the "2" variants of the operator and radio tables. Other builds use the
		// plain ones. Both branches write the extended radio table, so it is present in either
		// case.
		if (NxConfig.IsDebugBuild) {
			writeOperatorCsv2(db, zipOutputStream, pi);
			writeRadioCsv2(db, zipOutputStream, pi);
			writeRadioExtendedCsv(db, zipOutputStream, pi);
		}
		else {
			writeOperatorCsv(db, zipOutputStream, pi);
			writeRadioCsv(db, zipOutputStream, pi);
			writeRadioExtendedCsv(db, zipOutputStream, pi);
		}

		writeDeviceCsv(db, zipOutputStream, pi);
		writeOsCsv(db, zipOutputStream, pi);

		writeSystemCsv(db, zipOutputStream, pi);
		writeMobileCsv(db, zipOutputStream, pi);

		writeSessionCsv(db, zipOutputStream, pi);

		writeIpCsv(db, zipOutputStream, pi);

		writePingCsv(db, zipOutputStream, pi);

		writeUdp(db, zipOutputStream, pi);

		writeFtpCsv(db, zipOutputStream, pi);
		writeHttpTransferCsv(db, zipOutputStream, pi);
		writeHttpStreamsCsv(db, zipOutputStream, pi);
		writeWebBrowsingCsv(db, zipOutputStream, pi);
		writeVideoStreaming(db, zipOutputStream, pi);
		writeCallTestCsv(db, zipOutputStream, pi);

		writeSmsA(db, zipOutputStream, pi);

		writeLocation(db, zipOutputStream, pi);
		writeLocationSummary(db, zipOutputStream, pi);

		writeIpInfo(db, zipOutputStream, pi);
		writeLayer3Pcap(db, zipOutputStream, pi);
		writeDebugInfoCsv(db, zipOutputStream, pi);
		writeDebugStatsCsv(db, zipOutputStream, pi);

		writeCallsCsv(db, zipOutputStream, pi);

		writeEventsCsv(db, zipOutputStream, pi);

		// Level 0 or 1 is enough, and so is the separate debug-logs switch. For example, level 2
		// with the switch off skips all five raw logs and leaves only the tables above.
		if (SettingsStore.getDebugLogLevel() == 0
				|| SettingsStore.getDebugLogLevel() == 1
				|| SettingsStore.getDebugLogs()) {
			appendDebugLog(zipOutputStream, pi);
			writeQcDiagLog(zipOutputStream, pi);
			writeQcDiagDecoderLog(zipOutputStream, pi);
			writeDiagnosticLog(zipOutputStream, pi);
			writePcapLog(zipOutputStream, pi);
		}

		// The message is reached only after every writer has returned. An IOException from any
		// writer propagates before it, so the message is logged only for a part that was written
		// in full.
		NxCore.getInstance().appContext.logger.log(Strings.format("Writed log packet to disk. Session: %d. Part: %d", pi.sessionId, pi.partId));
	}
}

/*
 * Exports one passive-session part into a zip archive by calling the inherited table writers in
 * one fixed sequence. It uses no build-dependent variants. The debug log and extra files are added
 * under the debug gate, and the profiling log under its own setting. A log line with the session
 * and part ids follows.
 */
package ch.dorlevan.nxdroid.core.logging;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.persistence.entities.LogPacket;
import ch.dorlevan.nxdroid.core.export.PassiveLogWriterAgent;
import ch.dorlevan.nxdroid.core.export.PartInfo;
import ch.dorlevan.persistence.sqlite.Database;
import ch.dorlevan.util.Strings;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

public final class PassiveLogWriter extends PassiveLogWriterAgent {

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
		writeLocation(db, zipOutputStream, pi);
		writeLocationSummary(db, zipOutputStream, pi);
		writeSmsB(db, zipOutputStream, pi);
		writeCallsCsv(db, zipOutputStream, pi);
		writeEventsCsv(db, zipOutputStream, pi);
		writeLayer3Info(db, zipOutputStream, pi);
		writeIpPcap(db, zipOutputStream, pi);

		// Debug level 0 or 1, or the debug-logs switch, adds the debug log and extra files. Level
		// 2 with the switch off adds neither.
		if (SettingsStore.getDebugLogLevel() == 0
				|| SettingsStore.getDebugLogLevel() == 1
				|| SettingsStore.getDebugLogs()) {
			appendDebugLog(zipOutputStream, pi);
			writeExtraFiles(zipOutputStream, pi);
		}

		// Profiling output is gated apart from the debug check, so it is written whenever
		// profiling is activated, even with debug logging off.
		if (SettingsStore.getProfileActivated()) {
			writeProfilingLog(zipOutputStream, pi);
		}

		// This line runs only after every writer has returned without throwing.
		NxCore.getInstance().appContext.logger.log(Strings.format("Writed passive log packet to disk. Session: %d. Part: %d", pi.sessionId, pi.partId));
	}
}

/*
 * Exports one passive-session part into a zip archive. It calls the inherited writers in a fixed
 * order, and each reads from db and adds entries to the zip stream for the session and part in pi.
 * Compared with the active export, it adds layer-3 info and IP pcap data and has no ping, transfer
 * or streaming test tables. Raw logs are appended only under the debug gate.
 */
package ch.dorlevan.nxdroid.core.logging;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.persistence.entities.LogPacket;
import ch.dorlevan.nxdroid.core.export.PassiveLogWriterAgent;
import ch.dorlevan.nxdroid.core.export.PartInfo;
import ch.dorlevan.persistence.sqlite.Database;
import ch.dorlevan.util.Strings;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

public final class DebugPassiveLogWriter extends PassiveLogWriterAgent {

	@Override
	public final void writePart(Database db, ZipOutputStream zipOutputStream, PartInfo pi) throws IOException {
		writeNxRayCsv(db, zipOutputStream, pi);

		writeActivityPlusCsv(db, zipOutputStream, pi);

		// The build type selects the operator and radio table variants. writeRadioExtendedCsv is
		// called in both branches.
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

		writeLocation(db, zipOutputStream, pi);
		writeLocationSummary(db, zipOutputStream, pi);

		// This writer uses the B variant of the SMS export.
		writeSmsB(db, zipOutputStream, pi);

		writeCallsCsv(db, zipOutputStream, pi);

		writeEventsCsv(db, zipOutputStream, pi);
		writeLayer3Info(db, zipOutputStream, pi);

		writeIpInfo(db, zipOutputStream, pi);
		writeLayer3Pcap(db, zipOutputStream, pi);
		writeDebugInfoCsv(db, zipOutputStream, pi);
		writeDebugStatsCsv(db, zipOutputStream, pi);

		// IP pcap data is exported here as its own entry, separate from the layer-3 pcap written
		// above.
		writeIpPcap(db, zipOutputStream, pi);

		// Debug level 0 or 1, or the debug-logs switch, adds the five raw logs. Level 2 with the
		// switch off adds none of them.
		if (SettingsStore.getDebugLogLevel() == 0
				|| SettingsStore.getDebugLogLevel() == 1
				|| SettingsStore.getDebugLogs()) {
			appendDebugLog(zipOutputStream, pi);
			writeQcDiagLog(zipOutputStream, pi);
			writeQcDiagDecoderLog(zipOutputStream, pi);
			writeDiagnosticLog(zipOutputStream, pi);
			writePcapLog(zipOutputStream, pi);
		}

		// This line runs only after every writer has returned without an IOException.
		NxCore.getInstance().appContext.logger.log(Strings.format("Writed passive log packet to disk. Session: %d. Part: %d", pi.sessionId, pi.partId));
	}
}

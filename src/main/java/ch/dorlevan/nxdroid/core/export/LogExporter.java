package ch.dorlevan.nxdroid.core.export;

import android.database.Cursor;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.persistence.LogDatabase2;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;
import ch.dorlevan.nxdroid.core.util.SessionFiles;
import ch.dorlevan.persistence.sqlite.Database;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the log tables of a session's database into the zip of a log packet, one CSV entry per
 * table: a header line with the column names, then the rows of the part being written (rows whose
 * secs_elapsed, or milisecs_elapsed, lies within the part's bounds, or every row of the session for
 * tables without a time column). Files of the session (debug log, pcap dumps, profiling log) are
 * added as they are.
 */
public abstract class LogExporter {
	protected NxCore core = NxCore.getInstance();

	/** Opens the log database of the session. */
	protected final Database openDatabase(Session session) {
		final LogDatabase2 db = new LogDatabase2(NxCore.mode);
		db.openLatest(SessionFiles.sessionFileName(session));
		return db;
	}

	/** The zip file of the client's packet, in the app's private "zips" directory. */
	protected final File zipFile(Client client, int packetId) {
		final File dir = core.context.getDir("zips", 0);
		return new File(dir, client.getInstallId() + "_" + packetId + ".zip");
	}

	protected final ZipOutputStream openZipStream(File file) throws IOException {
		return new ZipOutputStream(new FileOutputStream(file));
	}

	protected final void writeNxRayCsv(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogNxRay", "nxray.csv");
	}

	protected final void writeActivityCsv(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogActivity", "activity.csv");
	}

	protected final void writeActivityPlusCsv(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogActivityPlus", "activity_plus.csv");
	}

	protected final void writeOperatorCsv(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogOperator", "operator.csv");
	}

	/** The operator CSV of debug builds (same table, own entry). */
	protected final void writeOperatorCsv2(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogOperator", "operator2.csv");
	}

	protected final void writeDeviceCsv(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogDevice", "device.csv");
	}

	protected final void writeOsCsv(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogOs", "os.csv");
	}

	protected final void writeSystemCsv(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogSystem", "system.csv");
	}

	protected final void writeMobileCsv(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogMobile", "mobile.csv");
	}

	protected final void writeSessionCsv(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogSession", "session.csv");
	}

	protected final void writeRadioCsv(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogRadio", "radio.csv");
	}

	/** The radio CSV of debug builds (same table, own entry). */
	protected final void writeRadioCsv2(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogRadio", "radio2.csv");
	}

	protected final void writeRadioExtendedCsv(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogRadioExtended", "radio_extended.csv");
	}

	protected final void writeIpCsv(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogIp", "ip.csv");
	}

	/** Per-app traffic of the part. */
	protected final void writeIpInfo(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogProcessTraffic", "process_traffic.csv");
	}

	protected final void writePingCsv(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogPing", "ping.csv");
	}

	protected final void writeUdp(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogUdp", "udp.csv");
	}

	protected final void writeFtpCsv(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogFtp", "ftp.csv");
	}

	protected final void writeHttpTransferCsv(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogHttp", "http_transfer.csv");
	}

	protected final void writeHttpStreamsCsv(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogHttpStreams", "http_streams.csv");
	}

	protected final void writeWebBrowsingCsv(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogWebBrowsing", "web_browsing.csv");
	}

	protected final void writeCallTestCsv(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogActiveCall", "call_test.csv");
	}

	protected final void writeVideoStreaming(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogVideoStreaming", "video_streaming.csv");
	}

	protected final void writeSmsA(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogSmsA", "sms_a.csv");
	}

	protected final void writeSmsB(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogSmsB", "sms_b.csv");
	}

	protected final void writeLocation(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogLocation", "location.csv");
	}

	protected final void writeLocationSummary(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogLocationSummary", "location_summary.csv");
	}

	protected final void writeCallsCsv(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogCall", "calls.csv");
	}

	protected final void writeEventsCsv(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogEvents", "events.csv");
		writeTable(db, zos, pi, "LogLocatedEvents", "located_events.csv");
	}

	protected final void writeLayer3Info(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogL3Info", "layer3_info.csv");
	}

	protected final void writeLayer3Pcap(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogL3Pcap", "layer3_pcap.csv");
	}

	protected final void writeIpPcap(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogIpPcap", "ip_pcap.csv");
	}

	/** TCP reports of the part. */
	protected final void writeDebugInfoCsv(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogTcpReport", "tcp_report.csv");
	}

	/** Zero receive-window records of the part. */
	protected final void writeDebugStatsCsv(Database db, ZipOutputStream zos, PartInfo pi) throws IOException {
		writeTable(db, zos, pi, "LogRwinZero", "rwin_zero.csv");
	}

	protected final void writeQcDiagLog(ZipOutputStream zos, PartInfo pi) throws IOException {
		if (core.appContext != null && core.appContext.qcDiagLogger != null) {
			addFile(zos, core.appContext.qcDiagLogger.logFile(), "qcdiag.log");
		}
	}

	protected final void writeQcDiagDecoderLog(ZipOutputStream zos, PartInfo pi) throws IOException {
		if (core.appContext != null && core.appContext.qcDiagDecoderLogger != null) {
			addFile(zos, core.appContext.qcDiagDecoderLogger.logFile(), "qcdiag_decoder.log");
		}
	}

	/** The radio log. */
	protected final void writeDiagnosticLog(ZipOutputStream zos, PartInfo pi) throws IOException {
		if (core.appContext != null && core.appContext.radioLogger != null) {
			addFile(zos, core.appContext.radioLogger.logFile(), "radio.log");
		}
	}

	protected final void writePcapLog(ZipOutputStream zos, PartInfo pi) throws IOException {
		if (core.appContext != null && core.appContext.pcapLogger != null) {
			addFile(zos, core.appContext.pcapLogger.logFile(), "pcap.log");
		}
	}

	/** Adds the app's main log file. */
	protected final void appendDebugLog(ZipOutputStream zos, PartInfo pi) throws IOException {
		if (core.appContext != null && core.appContext.mainLogger != null) {
			addFile(zos, core.appContext.mainLogger.logFile(), "debug.log");
		}
	}

	/** Adds the session's ip and layer 3 capture dumps, where they exist. */
	protected final void writeExtraFiles(ZipOutputStream zos, PartInfo pi) throws IOException {
		final String installId = pi.part.getInstallId();
		addFile(zos, new File(SessionFiles.ipDumpPath(installId, pi.sessionId)), "ip.pcap");
		addFile(zos, new File(SessionFiles.l3DumpPath(installId, pi.sessionId)), "l3.pcap");
	}

	/** Adds the profiling log of the app's "logs" directory, where it exists. */
	protected final void writeProfilingLog(ZipOutputStream zos, PartInfo pi) throws IOException {
		addFile(zos, new File(core.context.getDir("logs", 0), "profiling.log"), "profiling.log");
	}

	/**
	 * Writes one table as a CSV entry. A table the database does not have is skipped.
	 */
	protected final void writeTable(Database db, ZipOutputStream zos, PartInfo pi, String table, String entryName) throws IOException {
		if (db == null || db.db == null || !db.tableExists(table)) {
			return;
		}
		final List<String> columns = db.getColumnNames(table);
		final StringBuilder where = new StringBuilder();
		final List<String> args = new ArrayList<String>();
		if (columns.contains("session_id")) {
			where.append("session_id = ?");
			args.add(Integer.toString(pi.sessionId));
		}
		// A part holds its start and its end second (the next part starts one second later).
		if (columns.contains("secs_elapsed")) {
			if (where.length() > 0) {
				where.append(" AND ");
			}
			where.append("secs_elapsed >= ? AND secs_elapsed <= ?");
			args.add(Integer.toString(pi.startSec));
			args.add(Integer.toString(pi.endSec));
		} else if (columns.contains("milisecs_elapsed")) {
			if (where.length() > 0) {
				where.append(" AND ");
			}
			where.append("milisecs_elapsed >= ? AND milisecs_elapsed <= ?");
			args.add(Long.toString(pi.startSec * 1000L));
			args.add(Long.toString(pi.endSec * 1000L + 999L));
		}
		final Cursor cursor = db.db.query(table, null, where.length() > 0 ? where.toString() : null,
				args.isEmpty() ? null : args.toArray(new String[args.size()]), null, null,
				columns.contains("secs_elapsed") ? "secs_elapsed" : null);
		try {
			zos.putNextEntry(new ZipEntry(entryName));
			final StringBuilder line = new StringBuilder();
			final String[] names = cursor.getColumnNames();
			for (int i = 0; i < names.length; i++) {
				if (i > 0) line.append(',');
				line.append(csv(names[i]));
			}
			line.append('\n');
			zos.write(line.toString().getBytes("UTF-8"));
			while (cursor.moveToNext()) {
				line.setLength(0);
				for (int i = 0; i < names.length; i++) {
					if (i > 0) line.append(',');
					if (!cursor.isNull(i)) {
						line.append(csv(cursor.getString(i)));
					}
				}
				line.append('\n');
				zos.write(line.toString().getBytes("UTF-8"));
			}
			zos.closeEntry();
		} finally {
			cursor.close();
		}
	}

	/** Quotes a value that holds a comma, a quote or a line break. */
	private static String csv(String value) {
		if (value == null) {
			return "";
		}
		if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
			return '"' + value.replace("\"", "\"\"") + '"';
		}
		return value;
	}

	/** Adds a file as an entry; a missing file is skipped. */
	protected final void addFile(ZipOutputStream zos, File file, String entryName) throws IOException {
		if (file == null || !file.isFile()) {
			return;
		}
		zos.putNextEntry(new ZipEntry(entryName));
		final InputStream in = new FileInputStream(file);
		try {
			final byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				zos.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		zos.closeEntry();
	}
}

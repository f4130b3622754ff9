/*
 * Appends timestamped lines to one file and keeps the file near a size limit. Each log call
 * formats a GMT timestamp, the thread name and the text, optionally mirrors the text to logcat
 * under the given tag, and writes it through a buffered append stream. A running byte count
 * triggers rotate(), which keeps only the newest half of the limit. The stream is opened once in
 * the constructor; if that fails, or after close(), log only mirrors.
 */
package ch.dorlevan.nxdroid.core.logging2;

import android.util.Log;

import ch.dorlevan.log.Logger;
import ch.dorlevan.log.ToastPoster;
import ch.dorlevan.log.impl.LogcatLogger;
import ch.dorlevan.util.DateFormats;
import ch.dorlevan.util.Strings;
import ch.dorlevan.util.ThreadSafeDateFormat;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Locale;

public class RotatingFileLog implements Logger {

	private String		tag;
	public String		fileName;
	private File		dir;
	protected OutputStream out			= null;
	private long		maxSize;
	private long		bytesWritten	= 0;

	private ThreadSafeDateFormat dateFormat;
	private LogcatLogger sink = null;

	public RotatingFileLog(File outputDir, String filename, long maxSize, String mirrorToTag) {
		this.maxSize = maxSize;

		if (mirrorToTag != null)
			sink = new LogcatLogger(mirrorToTag);
		this.tag = mirrorToTag;

		dateFormat = DateFormats.createGmtFormatter("yyyy-MM-dd HH:mm:ss.SSS, ", Locale.US);
		dir = outputDir;
		fileName = filename;
		openLogFile();
	}

	// Keeps only the newest half of the file once it has reached the maximum size.
	private synchronized void rotate() throws FileNotFoundException {
		if (bytesWritten < maxSize)
			return;

		File f = logFile();
		RandomAccessFile raf = null;
		try {
			out.close();
			raf = new RandomAccessFile(f, "r");
			// Keeps the last maxSize/2 bytes: with maxSize 512000 and a 520000-byte file, reading
			// starts at 264000 and 256000 bytes survive. A file no longer than half the limit is
			// left as it is.
			long offset = f.length()-maxSize/2;
			if (offset > 0) {
				raf.seek(offset);

				final File tmp = new File(dir, Strings.format("%s_tmp", fileName));
				// The tail goes to a sibling file named fileName_tmp, which then replaces the log
				// by rename.
				out = new BufferedOutputStream(new FileOutputStream(tmp, true));
				byte[] buffer = new byte[8192];
				int bytesRead;
				while ((bytesRead = raf.read(buffer)) > 0)
					out.write(buffer, 0, bytesRead);
				out.close();

				raf.close();
				tmp.renameTo(f);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(raf);
			closeQuietly(out);
		}
		// Reopens the file in append mode without trimming again. bytesWritten is reset from the real file length.
		bytesWritten = f.length();
		out = new BufferedOutputStream(new FileOutputStream(f, true));
	}

	private static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
		}
	}


	private void open(File f) throws FileNotFoundException {
		bytesWritten = f.length();
		out = new BufferedOutputStream(new FileOutputStream(f, true));
		// A file that is already over the limit when opened is trimmed at once. rotate() reopens
		// the file itself and does not call open() again.
		if (bytesWritten > maxSize)
			rotate();
	}

	private synchronized void openLogFile() {
		try {
			open(logFile());

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.d(tag, "Could not create debug log file (" + fileName + ")");
			ToastPoster.getInstance().showToast("Could not create debug log file");
		}
	}

	@Override
	public final synchronized void log(String text) {
		if (sink != null)
			sink.log(text);
		// The mirroring above happens even when no file is open.
		if (fileName == null || out == null)
			return;

		try {
			StringBuilder sb = new StringBuilder();
			sb.append(dateFormat.format(new Date()));
			sb.append("("+Thread.currentThread().getName()+"), ");
			sb.append(text+"\n");

			// Trimming happens before the write that follows an overrun, so the file can exceed
			// maxSize by about one line before it shrinks.
			if (bytesWritten > maxSize) {
				rotate();
			}

			out.write(sb.toString().getBytes());
			out.flush();
			bytesWritten += sb.length();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void log(Throwable t) {
		log(Strings.getStackTrace(t));
	}

	public final File logFile() {
		File myFile = null;
		try {
			myFile = new File(dir, fileName);
		} catch (Exception e) {
			log(e);
		}
		return myFile;
	}

	/**
	 * After this, out is null and log writes only to the mirror; nothing here reopens the file.
	 */
	public final void close() {
		try {
			if (out != null)
				out.close();
		} catch (IOException e) {
		}
		out = null;
	}
}

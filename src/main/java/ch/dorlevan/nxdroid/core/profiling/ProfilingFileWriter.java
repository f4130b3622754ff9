/*
 * Writes profiling lines to a CSV file in the app's private profiling directory, named after the
 * value returned by locationProvider.getImsi(). A new file gets four header lines: the column
 * names, a timestamp line and two BatteryLevel counter lines. Once more than 25 MiB have been
 * counted, rotateFile keeps those four lines plus roughly the last half of the data, then reopens
 * the file for appending. log, rotateFile and the header methods are synchronized on the instance
 * and share stream and bytesWritten.
 */
package ch.dorlevan.nxdroid.core.profiling;

import android.content.Context;
import android.text.TextUtils;

import ch.dorlevan.log.Logger;
import ch.dorlevan.log.ToastPoster;
import ch.dorlevan.log.impl.LogcatLogger;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.profiling.event.EventFactory;
import ch.dorlevan.util.Strings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Actually writes the formatted events to a file
 */
public final class ProfilingFileWriter implements Logger{
	final String fileSuffix = "profiling.csv";
	/**
	 * This is 26214400 bytes; rotation keeps the last 13107200 bytes after the header.
	 */
	final long maxFileSize = 1024 * 1024 * (long)25; //25Mb
	final String[] csvColumns = new String[]{"Name","Category","Type","Timestamp","PID","TID","args"};
	private String fileName;
	private File profilingDir;
	protected OutputStream stream = null;
	private long bytesWritten = 0;

	/**
	 * bytesWritten starts from the file's length on disk, so an existing file over the limit is
	 * rotated as soon as it is opened.
	 */
	private void openStream(final File profilingFile, final boolean append) throws FileNotFoundException {
		this.bytesWritten = profilingFile.length();
		this.stream = new BufferedOutputStream(new FileOutputStream(profilingFile, append));
		if(this.bytesWritten > this.maxFileSize)
			this.rotateFile();
	}

	private synchronized void writeHeader(final String sessionId){
		this.log(TextUtils.join(",", this.csvColumns));

		// Write the start timestamp of this chart
		this.log(String.format("#%d|%d|%s,,,,,,",System.currentTimeMillis(),System.nanoTime(),sessionId));
		this.writeBatteryLevels();
	}

	private synchronized void rotateFile() throws FileNotFoundException {
		if(this.bytesWritten < this.maxFileSize){
			// There is no need for file rotation
			return;
		}

		final File profilingFile = this.getCurrentFile();
		try{
			this.stream.close();
			final RandomAccessFile currentFile = new RandomAccessFile(profilingFile, "r");

			// For a 26300000-byte file, copying starts at 26300000 - 13107200 = 13192800; a file
			// no longer than half the limit is left unchanged and only reopened.
			final long lastPartLength = this.maxFileSize / 2;
			final long lastPartInputLocation = profilingFile.length() - lastPartLength;
			if(lastPartInputLocation > 0){
				// These are the four lines writeHeader put at the top, so the rotated file keeps
				// its header.
				String header1 = currentFile.readLine() + "\n";
				String header2 = currentFile.readLine() + "\n";
				String header3 = currentFile.readLine() + "\n";
				String header4 = currentFile.readLine() + "\n";
				currentFile.seek(lastPartInputLocation);

				// Skips to the next newline so the kept part starts on a whole line.
				currentFile.readLine(); // Consume the eventual partial line
				final File tmpFile = new File(this.profilingDir, String.format("%s_tmp", this.fileName));
				this.stream = new BufferedOutputStream(new FileOutputStream(tmpFile, false));

				this.stream.write(header1.getBytes());
				this.stream.write(header2.getBytes());
				this.stream.write(header3.getBytes());
				this.stream.write(header4.getBytes());

				final byte[] lastPart = new byte[8 * 1024];
				int bytesRead;

				while((bytesRead = currentFile.read(lastPart)) > 0){
					this.stream.write(lastPart, 0, bytesRead);
				}
				this.stream.close();
				currentFile.close();
				// The temp file replaces the profiling file, and the reopen below sets
				// bytesWritten to the new, shorter length.
				tmpFile.renameTo(profilingFile);
			}
		}
		catch (final IOException e){
			e.printStackTrace();
		}
		this.openStream(profilingFile, true);
	}

	private synchronized void openFile(){
		// Acts only while no file name is set; without an id from getImsi no file is opened, and
		// log then writes nothing.
		if(this.fileName == null){
			final String sessionId = NxCore.getInstance().locationProvider.getImsi();
			if(sessionId != null){
				this.fileName = String.format("%s-%s", sessionId, this.fileSuffix);
				try {
					this.openStream(this.getCurrentFile(), true);
					this.writeHeader(sessionId);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					ToastPoster.getInstance().showToast("Could not create profiling file");
				}
			}
			else
				NxCore.getInstance().appContext.logger.log("Could not create profiling file");
		}
	}

	private synchronized void writeBatteryLevels(){
		this.log(EventFactory.counterEvent("BatteryLevel",new Object[]{"level", 0}).toString());
		this.log(EventFactory.counterEvent("BatteryLevel",new Object[]{"level", 100}).toString());
	}

	private LogcatLogger fallbackWriter = null;

	public ProfilingFileWriter(){
		this.profilingDir = NxCore.getInstance().context.getDir("profiling", Context.MODE_PRIVATE);
		this.openFile();
	}

	public File getCurrentFile(){
		File profilingFile = null;
		try {
			// new File throws NullPointerException for a null child name, so this returns null
			// while fileName is unset.
			profilingFile = new File(this.profilingDir, this.fileName);
		} catch (Exception e) {
			this.log(e);
		}
		return profilingFile;

	}

	@Override
	public synchronized void log(String message){
		if(this.fallbackWriter != null)
			this.fallbackWriter.log(message);

		if((this.fileName != null) && this.stream != null){
			try{
				// Rotation is checked before each write, so the file can exceed the limit by at
				// most one line.
				if(this.bytesWritten > this.maxFileSize)
					this.rotateFile();

				message += "\n";
				this.stream.write(message.getBytes());
				this.stream.flush();
				this.bytesWritten += message.length();
			} catch (IOException e){
				e.printStackTrace();
			}
		}
	}

	@Override
	public void log(final Throwable throwable){
		this.log(Strings.getStackTrace(throwable));
	}

	/**
	 * Truncates the current file by reopening it without append, then clears the name and calls
	 * openFile to start again with a fresh header.
	 */
	public void reset() {
		try {
			final File currentFile = this.getCurrentFile();
			try{
				if(this.stream != null)
					this.stream.close();
			}catch (IOException e1) {}
			if(currentFile != null)
				this.openStream(currentFile, false);
			try{
				if(this.stream != null)
					this.stream.close();
			}catch (IOException e2) {}
			this.stream = null;
			this.fileName = null;
			this.openFile();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			ToastPoster.getInstance().showToast("Could not create profiling file");
		}
	}
}

/*
 * Copies the device log into a size-limited file once. The constructor opens the file through
 * RotatingFileLog with a 512000-byte limit and no logcat mirror, then starts a thread that runs
 * logcat with -d, which dumps the buffered log and exits. The thread writes each line straight
 * into the inherited stream, without timestamps or size accounting. It then waits up to 60 seconds
 * for the process and closes the file.
 */
package ch.dorlevan.nxdroid.core.logging2;

import ch.dorlevan.util.ProcessUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public final class LogcatWriter extends RotatingFileLog {
	private LogcatReader reader = null;
	LogcatWriter self = this;

	public LogcatWriter(File outputDir, String filename) {
		super(outputDir, filename, 500 * 1024, null);

		startReader();
	}

	private final class LogcatReader extends Thread {

		private Vector<String> command = null;

		/**
		 * Exactly five arguments are copied after "logcat"; fewer throw
		 * ArrayIndexOutOfBoundsException, and extra ones are dropped.
		 */
		public LogcatReader(String... command) {
			this.command = new Vector<String>();
			this.command.add("logcat");
			for (int i = 0; i < 5; i++)
				this.command.add(command[i]);
		}

		// Dumps the logcat output into the log file, then closes the file.
		@Override
		public final void run() {
			Process process = null;
			try {
				process = Runtime.getRuntime().exec(command.toArray(new String[0]));
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

				if (out != null) {
					String line;
					while ((line = reader.readLine()) != null) {
						out.write(line.getBytes());
						out.write("\n".getBytes());
					}
					out.flush();
				}
				reader.close();

			} catch (IOException e) {}
			ProcessUtils.waitFor(process, 60 * 1000);
			if (self != null)
				self.close();
		}
	}

	public final void startReader() {
		if (reader == null) {
			reader = new LogcatReader("-d", "-v", "time", "ActivityManager:W", "*:E");
			reader.start();
		}
	}
}

package ch.dorlevan.nxdroid.core.util;

import android.os.Process;

import ch.dorlevan.nxdroid.core.NxCore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Ends the logcat processes a previous run of the app left behind (the radio log readers run as
 * child processes with the app's uid and survive a restart of the app).
 */
public final class BackgroundProcessKiller {
	public NxCore core = NxCore.getInstance();

	/** Kills every process of this app's uid, other than the app itself, whose command is logcat. */
	public final int killPreviousLogcatProcesses() {
		int killed = 0;
		final File[] entries = new File("/proc").listFiles();
		if (entries == null) {
			return 0;
		}
		final int myPid = Process.myPid();
		for (File entry : entries) {
			final int pid;
			try {
				pid = Integer.parseInt(entry.getName());
			} catch (NumberFormatException e) {
				continue;
			}
			if (pid == myPid || Process.getUidForPid(pid) != Process.myUid()) {
				continue;
			}
			final String command = readCommand(pid);
			if (command != null && (command.equals("logcat") || command.endsWith("/logcat"))) {
				Process.killProcess(pid);
				killed++;
			}
		}
		return killed;
	}

	private static String readCommand(int pid) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
			final String line = reader.readLine();
			if (line == null) {
				return null;
			}
			final int end = line.indexOf('\0');
			return end >= 0 ? line.substring(0, end) : line;
		} catch (IOException e) {
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** Runs the killer off the caller's thread. */
	public static final class KillerTask implements Runnable {
		private final BackgroundProcessKiller killer;

		public KillerTask(BackgroundProcessKiller killer) {
			this.killer = killer;
		}

		@Override
		public void run() {
			try {
				final int killed = killer.killPreviousLogcatProcesses();
				killer.core.appContext.logger.log("Killed previous logcat processes: " + killed);
			} catch (Exception e) {
				killer.core.appContext.logger.log(e);
			}
		}
	}
}
